package com.elbelio.smi.jobs.workers;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.DeviceNumber;

import java.rmi.RemoteException;
import java.util.List;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDPGOperation;
import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_IN;
import lanvivan.serverux.data.SANRmiException;

/**
 * Used to delete one or <i>more</i> "thin" volumes at a time.
 * 
 */
public class DeleteThinVolume {

	/**
	 * The Configuration Manager EXDsetAOUReleaseVvol_IN object.
	 * 
	 * @see Robj_interface_EXDsetAOUReleaseVvol_IN
	 */
	private final Robj_interface_EXDsetAOUReleaseVvol_IN releaseVol;
	private final RMIObjectCache rmiObj;

	/**
	 * The release input object is created once per instance and shared by every addDN call. A
	 * creation failure is reported as CIM_ERR_FAILED.
	 */
	public DeleteThinVolume(final RMIObjectCache rmiObj) throws WBEMException {
		this.rmiObj = rmiObj;

		try {
			releaseVol = (Robj_interface_EXDsetAOUReleaseVvol_IN) this.rmiObj
					.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDSETAOURELEASEVVOL_IN);
		} catch (RemoteException | SANRmiException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Error creating EXDsetAOUReleaseVvol_IN object: " + e, null, e); //$NON-NLS-1$
		}
	}

	/**
	 * Adds the passed in {@link DeviceNumber} to the list of DN's to delete.
	 * 
	 * @param dn
	 *            the {@link DeviceNumber} to delete (from HDT pool)
	 * @throws WBEMException
	 *             if any errors
	 */
	public void addDN(final DeviceNumber dn) throws WBEMException {
		// This is the inverse of DeleteNormalVolumes: only AOU (thin) volumes are accepted here.
		if (!dn.isAOUVol()) {
			// not aou volume so throw an exception
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
					"Passed in DeviceNumber is not a thin volume, dn: " //$NON-NLS-1$
							+ dn.getDn());
		}

		// Each call builds a new EXDPGOperation holding only fb4 and pg and hands it to the single
		// releaseVol.
		try {
			final Robj_interface_EXDPGOperation vvolData = (Robj_interface_EXDPGOperation) rmiObj
					.smisCreateHitachiRMIObj(RMIObjectCache.creationObjects.EXDPGOPERATION);
			vvolData.setIFB4(dn.getFb4());
			vvolData.setIPG(dn.getPg());
			releaseVol.setRobjPG(vvolData);
		} catch (RemoteException | SANRmiException e) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					"Error creating EXDPGOperation object: " + e, null, e); //$NON-NLS-1$
		}
	}

	/**
	 * Adds all of the {@link DeviceNumber}s in the passed in {@link List} to the
	 * list of DN's to delete.
	 * 
	 * @param dns
	 *            the {@link List} of {@link DeviceNumber}s to delete (from HDT
	 *            pool)
	 * @throws WBEMException
	 *             if any errors
	 */
	public void addDNs(final List<DeviceNumber> dns) throws WBEMException {
		// A null list throws NullPointerException here, and an empty list changes nothing.
		for (DeviceNumber dn : dns) {
			addDN(dn);
		}
	}

	/**
	 * Returns the field itself, so changes made by the caller affect this instance.
	 */
	public Robj_interface_EXDsetAOUReleaseVvol_IN getReleaseVol() {
		return releaseVol;
	}

}
