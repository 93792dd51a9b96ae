package com.elbelio.smi.jobs.workers;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;

import java.util.List;

import javax.wbem.WBEMException;

/**
 * Used to delete one or <i>more</i> volumes at a time.
 * 
 * <p>
 * <b>NOTE:</b> Only volumes "Host" volumes can be deleted via this class, per the Configuration Manager API, any other
 * method will result in an exception prior to sending the request to the Navigator server(s).
 * 
 */
public class DeleteNormalVolumes extends com.elbelio.smi.common.keyvalueapis.KeyValueAPIBaseObject {

    /**
     * Holds the "Ldevs" list of the request; each accepted DeviceNumber appends one object here.
     * Nothing checks for duplicates, so adding the same DeviceNumber twice sends two entries.
     */
    private final SanList ldevs2Delete;

    /**
     * Constructor to delete one LDEV via its {@link DeviceNumber}.
     * 
     * @param rmiObj
     *            the RMIObject cache
     * @param dn2Delete
     *            the {@link DeviceNumber} of the LDEV to delete
     * @param clientIP
     *            The client/user's IP address
     * @throws WBEMException
     *             if any errors
     */
    public DeleteNormalVolumes(final RMIObjectCache rmiObj, final DeviceNumber dn2Delete, final String clientIP) throws WBEMException {
        // Chains to the two-argument constructor first, so the list exists before addDN writes to
        // it.
        this(rmiObj, clientIP);
        addDN(dn2Delete);
    }

    /**
     * Constructor to delete one or more "normal" volumes via a List of {@link DeviceNumber}'s.
     * 
     * @param rmiObj
     *            the RMIObject cache
     * @param dns2Delete
     *            the List of {@link DeviceNumber}s of the LDEVs to delete
     * @param clientIP
     *            The client/user's IP address
     * @throws WBEMException
     *             if any errors
     */
    public DeleteNormalVolumes(final RMIObjectCache rmiObj, final List<DeviceNumber> dns2Delete, final String clientIP) throws WBEMException {
        this(rmiObj, clientIP);
        addDNs(dns2Delete);
    }

    /**
     * Every other constructor runs this one, so the request and its "Ldevs" list always exist once
     * construction succeeds.
     */
    public DeleteNormalVolumes(final RMIObjectCache rmiObj, final String clientIP) throws WBEMException {
        super(rmiObj, clientIP, "MNTdeleteLdevs", false);

        try {
            ldevs2Delete = getRequest().newList("Ldevs"); //$NON-NLS-1$
            // A null list is turned into a WBEMException so that later addDN calls never see a
            // null field.
            if (null == ldevs2Delete) { // this should never happen
                throw new WBEMException("Error creating Key/Value list"); //$NON-NLS-1$
            }
        } catch (final SanDataException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error creating Key/Value list: " + e, null, e); //$NON-NLS-1$
        }
    }

    /**
     * Adds the passed in {@link DeviceNumber} to the list of DN's to delete.
     * 
     * @param dn2Delete
     *            the {@link DeviceNumber} to delete (from Logical Storage)
     * @throws WBEMException
     *             if any errors
     */
    public void addDN(final DeviceNumber dn2Delete) throws WBEMException {
        // Thin (AOU) and QSV volumes are rejected before anything is added, so a rejected
        // DeviceNumber leaves no partial entry in the list.
        if (dn2Delete.isAOUVol() || dn2Delete.isQSVvol()) {
            // aou or qsv volume so throw an exception
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Passed in volume is not a 'normal' volume " //$NON-NLS-1$
                    + dn2Delete);
        }
        try {
            final SanObject ldev = ldevs2Delete.addObj();
            ldev.putIntArray("Id", new int[] { dn2Delete.getLdkc(), dn2Delete.getCu(), dn2Delete.getLdev() }); //$NON-NLS-1$
            ldev.putIntArray("ParityGroupId", new int[] { dn2Delete.getFb4(), dn2Delete.getPg() }); //$NON-NLS-1$
        } catch (final SanDataException e) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error creating LDEV Key/Value object: " + e, null, e); //$NON-NLS-1$
        }
    }

    /**
     * Adds all of the {@link DeviceNumber}s in the passed in {@link List} to the list of DN's to delete.
     * 
     * @param dns2Delete
     *            the {@link List} of {@link DeviceNumber}s to delete (from Logical Storage)
     * @throws WBEMException
     *             if any errors
     */
    public void addDNs(final List<DeviceNumber> dns2Delete) throws WBEMException {
        // A null list is logged and ignored, and an empty list adds nothing. If one DeviceNumber
        // is rejected partway through, the ones before it stay in the list.
        if (null != dns2Delete) {
            for (DeviceNumber dn : dns2Delete) {
                addDN(dn);
            }
        } else {
            logger.info("The passed in list is null, ignoring"); //$NON-NLS-1$
        }
    }

}
