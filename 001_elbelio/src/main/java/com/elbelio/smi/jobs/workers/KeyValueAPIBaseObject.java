package com.elbelio.smi.jobs.workers;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * Superclass for the workers where the Key/Value API is used to send in the
 * task to be completed.
 * 
 */
public abstract class KeyValueAPIBaseObject {

    /** The log destination */
    protected static final Logger logger = Logger.getLogger("com.elbelio.smis.logger.provider" //$NON-NLS-1$
    );

    /**
     * All fields are final and set inside the constructor's try block. Any failure throws, so a
     * partly built object never escapes.
     */
    private final String clientIP;
    private final SanData generalParameter;
    private final SanRequest request;
    private final RMIObjectCache rmiObj;
    private final SanRemote sanRemote;

    /**
     * This constructor gets the {@link SanRemote} object from Configuration
     * Manager and creates all of the needed Key/Value objects needed to submit
     * the task for processing to Configuration Manager.
     * 
     * @param rmi
     *            the RMIObject cache
     * @param clientIP
     *            The client/user's IP address
     * @param keyValueAPI2Call
     *            a <code>String</code> containing the name of the Configuration
     *            Manager Key/Value API operation name to call.
     * @throws WBEMException
     *             if any errors
     */
    public KeyValueAPIBaseObject(final RMIObjectCache rmi, final String clientIP, final String keyValueAPI2Call)
            throws WBEMException {
        // need to get the SanRemote and general parameters from the java API
        // prior to other calls

        try {
            this.rmiObj = rmi;
            this.clientIP = clientIP;

            // Order matters: the general parameters need sanRemote and the client IP, and the
            // request needs both sanRemote and the general parameters.
            sanRemote = this.rmiObj.keyValueAPI_GetSanRemote();

            generalParameter = this.rmiObj.keyValueAPI_GetStorageInfoParam(sanRemote, clientIP);

            request = sanRemote.newRequest(generalParameter, keyValueAPI2Call);

        } catch (RemoteException | NotBoundException | SanDataException | SanRmiException e) {
            // Every checked failure from the RMI or Key/Value layer is reported as CIM_ERR_FAILED,
            // with the cause kept.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error creating Key/Value objects: " + e, null, //$NON-NLS-1$
                    e);
        }
    }

    public String getClientIP() {
        return clientIP;
    }

    public SanData getGeneralParameter() {
        return generalParameter;
    }

    public SanRequest getRequest() {
        return request;
    }

    public RMIObjectCache getRmiObject() {
        return rmiObj;
    }

    public SanRemote getSanRemote() {
        return sanRemote;
    }

}
