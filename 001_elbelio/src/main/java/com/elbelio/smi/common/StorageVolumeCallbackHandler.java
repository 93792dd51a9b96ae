/*
 * Receives device numbers one at a time during an enumeration and turns each one that passes the
 * filters into a CIM object path, an instance, or a reference, added to the shared iterator. The
 * constructor picks the mode: the first one sets up plain volume objects with optional device-ID,
 * chassis-location and usage filters, and the second sets up association objects built from two
 * references. returnItem filters first by volume type, then hands off to the instance or
 * association path. A false return tells the caller that the iterator has closed and no more items
 * should be sent.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

public class StorageVolumeCallbackHandler<E extends DeviceNumber> extends IteratorCallbackIMPL<E> {

	/**
	 * Only its fb4, pg and vdev values are used, as the location filter, when expInstID is
	 * non-null; expInstID's own text is never compared.
	 */
	private ChassisArrayGroup cag = null;
	private String expDeviceID = null;
	private String expInstID = null;
	private final BaseInstrumentation provider;
	private final BaseAssocInstrumentation assocProvider;
	private final VolumeTypeEnum volumeType;
	private final UnsignedInteger16 expUsage;

	public StorageVolumeCallbackHandler(final CustomCloseableIterator<?> iter,
			final boolean isObjectPath, final ReferenceInfo refInfo, final CIMObjectPath op,
			final String[] propertyList, final String expDeviceID, final String expInstID, final UnsignedInteger16 expUsage, 
			final ChassisArrayGroup cag, final VolumeTypeEnum volType, final BaseInstrumentation provider) {
		super(iter, isObjectPath, refInfo, op, propertyList);
		this.expDeviceID = expDeviceID;
		this.expInstID = expInstID;
		this.cag = cag;
		this.provider = provider;
		this.assocProvider = null;
		this.volumeType = volType;
		this.expUsage = expUsage;
	}

	/**
	 * Association mode, with no device-ID, location or usage filter; returnItem picks this mode
	 * because assocProvider is non-null.
	 */
	public StorageVolumeCallbackHandler(final CustomCloseableIterator<?> iter,
			final boolean isObjectPath, final ReferenceInfo refInfo, final CIMObjectPath op,
			final String[] propertyList, final VolumeTypeEnum volType, final BaseAssocInstrumentation assocProvider) {
		super(iter, isObjectPath, refInfo, op, propertyList);
		this.expDeviceID = null;
		this.expInstID = null;
		this.cag = null;
		this.provider = null;
		this.volumeType = volType;
		this.expUsage = null;
		this.assocProvider = assocProvider;
	}

	/**
	 * Returns false once the iterator is closed. A WBEMException is recorded and iteration
	 * continues; any other Throwable is wrapped as CIM_ERR_FAILED and closes the iterator.
	 */
	private boolean returnAssocItem(final DeviceNumber dn) {
		boolean ret = true;
        if (!this.mIter.isClosed())
        {
			try {
				// A usage mismatch skips the item but returns true, so iteration goes on.
				if (expUsage != null && expUsage.compareTo(dn.getUsageValue()) != 0)
					return ret;
				
				// Both reference paths are generated from the same device number, then combined
				// into one association path or instance.
				final CIMObjectPath opRef1 = assocProvider.getReference1Instrumentation()
						.generateObjectPath(mOP, dn);
				final CIMObjectPath opRef2 = assocProvider.getReference2Instrumentation()
						.generateObjectPath(mOP, dn);

				if (mIsObjectPath) {
					this.mIter.add(assocProvider.generateObjectPath(mOP, opRef1,
							opRef2));
				} else {
					this.mIter.add(assocProvider.generateInstance(mOP, mPropertyList,
							opRef1, opRef2));
				}

			} catch (final WBEMException we) {
				this.mIter.setException(we);
			}
			catch (final Throwable thrown) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
						thrown.toString(), null, thrown);
				this.mIter.setException(we);
				this.mIter.close();
			}
        } else {
        	ret = false;
		}
		return ret;
	}

	/**
	 * Runs the usage, device-ID and location filters in that order; any mismatch returns true
	 * without adding anything. With reference info, the path goes to mRefInfo instead of being
	 * added directly.
	 */
	private boolean returnInstanceItem(final DeviceNumber dn) {

		boolean ret = true;
        if (!this.mIter.isClosed())
        {
			try {
				if (expUsage != null && expUsage.compareTo(dn.getUsageValue()) != 0)
					return ret;
				final String deviceID = dn.getDNAsString();
			
				if (null != this.expDeviceID && !this.expDeviceID.equals(deviceID)) {
					return ret;
				}
	
				// Needs cag to be set whenever expInstID is; otherwise the resulting exception is
				// caught below and closes the iterator.
				if (null != this.expInstID
						&& (this.cag.getFb4() != dn.getFb4() || this.cag.getPg() != dn.getPg() || this.cag
								.getVdev() != dn.getVdev())) {
					return ret;
				}
	
				if (null != this.mRefInfo) {
					final CIMObjectPath retOP = this.provider.generateObjectPath(mOP, dn);
					this.mRefInfo.addReference(mIter, retOP);
				} else {
					if (this.mIsObjectPath) {
						final CIMObjectPath retOP = this.provider.generateObjectPath(mOP, dn);
						this.mIter.add(retOP);
	
					} else {
						final CIMInstance ci = this.provider.generateInstance(mOP, mPropertyList, dn);
						// The instance is cut down to the requested properties before it is added.
						this.mIter.add(ci.filterProperties(mPropertyList));
					}
				}
			} catch (final WBEMException we) {
				this.mIter.setException(we);
			} catch (final Throwable thrown) {
				WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED,
						thrown.toString(), null, thrown);
				this.mIter.setException(we);
				this.mIter.close();
			}
        }
        else
        {
        	ret = false;
        }
		return ret;
	}

	@Override
	public boolean returnItem(final E item) {
		boolean ret = true;
		final DeviceNumber dn = (DeviceNumber)item;
		
		// Volume-type filter; each skip returns true. For example, an AOU volume that is not QSV
		// passes under AOUVOL_OR_QSVVOL and AOUVOL, but is skipped under QSVVOL, NON_AOUVOL and
		// NON_AOUVOL_OR_NON_QSVVOL.
		if (dn.isQSVvol() && (VolumeTypeEnum.NON_AOUVOL_OR_NON_QSVVOL.equals(volumeType) || 
				VolumeTypeEnum.NON_QSVVOL.equals(volumeType)))
			return ret;
		
		if (dn.isAOUVol() && (VolumeTypeEnum.NON_AOUVOL_OR_NON_QSVVOL.equals(volumeType) || 
				VolumeTypeEnum.NON_AOUVOL.equals(volumeType)))
			return ret;
		
		if (!dn.isAOUVol() && !dn.isQSVvol() && VolumeTypeEnum.AOUVOL_OR_QSVVOL.equals(volumeType))
			return ret;
		
		if (!dn.isAOUVol() && VolumeTypeEnum.AOUVOL.equals(volumeType))
			return ret;
		
		if (!dn.isQSVvol() && VolumeTypeEnum.QSVVOL.equals(volumeType))
			return ret;
		
		if (this.assocProvider == null) {
			ret = returnInstanceItem(dn);
		} else {
			ret = returnAssocItem(dn);
		}
		
		return ret;
	}


}
