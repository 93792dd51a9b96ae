/*
 * Serves a CIM association linking composite LDEV extents (reference 1, Antecedent role) to
 * snapshot volume composite extents (reference 2, Dependent role) on storage devices reached
 * through RMI object mappings. enumerate walks each managed device's QSVVOL device numbers through
 * a Callback that pushes association paths or instances into a PassthruIterator wrapping the
 * caller's iterator. assocEnumerate returns the far-end objects for a given endpoint, refEnumerate
 * returns the association objects themselves, and getInstance resolves a single association from
 * its two reference keys. The enumeration methods report failure by setting a WBEMException on the
 * iterator, closing it and rethrowing; on success they call done on it.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.VolumeTypeEnum;

import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

final public class SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation extends BaseAssocInstrumentation
{
	/**
	 * Per-item hook passed to DeviceNumber.getDNs: each device number it receives becomes one
	 * association result on mIter, built by addCompositeDN with the op, object-path flag and
	 * property list given at construction.
	 */
	private class Callback<E extends DeviceNumber> extends IteratorCallbackIMPL<E>
	{
		protected Callback( CustomCloseableIterator<?> iter,
				boolean isObjectPath,
				ReferenceInfo refInfo,
				CIMObjectPath op,
				String[] propertyList )
		{
			super( iter, isObjectPath, refInfo, op, propertyList );
		}

		/**
		 * Returns false once the iterator is closed and true otherwise, including when this very
		 * call fails, because ret is decided before the work runs; after a failure the next item
		 * finds the iterator closed and gets false.
		 */
		@Override
		public boolean returnItem( final E item )
		{
			boolean ret = true;

			if ( mIter.isClosed() )
			{
				ret = false;
			}
			else
			{
				try
				{
					// Null items are skipped silently and still return true.
					if ( null != item )
					{
						addCompositeDN(	mIter, mOP, item, mIsObjectPath, mPropertyList);
					}
				}
				catch ( final Exception e )
				{
					// Failures are not rethrown from the callback; they are wrapped as
					// CIM_ERR_FAILED and parked on the iterator, which is then closed so its
					// consumer sees the error.
					final WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED,
							e.toString(), null, e );
					mIter.setException( we );
					mIter.close();
				}
				catch ( final Throwable th )
				{
					final WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th
							.toString(), null, th );
					mIter.setException( we );
					mIter.close();
				}
			}

			return ret;
		}

	}

	/**
	 * Reference 1 is HITACHI_CompositeLDEVExtent in the Antecedent role and reference 2 is
	 * HITACHI_SnapshotVolumeCompositeExtent in the Dependent role, each backed by an
	 * instrumentation looked up by class name.
	 */
	protected SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtentInstrumentation()
	{
		super(
			"HITACHI_SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent",
			"HITACHI_CompositeLDEVExtent",
			"Antecedent",
			BaseInstrumentation.getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.CompositeLDEVExtentInstrumentation" ),
			"HITACHI_SnapshotVolumeCompositeExtent",
			"Dependent",
			BaseInstrumentation.getInstrumentationInstance(
				"com.elbelio.smi.instrumentation.SnapshotVolumeCompositeExtentInstrumentation" ) );
	}

	/**
	 * Builds both endpoint paths from the same device number and adds either the association path
	 * or the full association instance, passing the reference-1 path before the reference-2 path
	 * as refEnumerate does; a null op or dn adds nothing.
	 */
	private void addCompositeDN(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
			final DeviceNumber dn, final boolean isObjectPath, final String[] propertyList) throws Exception
	{
		if (null != op && null != dn)
		{
			final CIMObjectPath opCompLDev = getReference2Instrumentation().generateObjectPath( op, dn );
			final CIMObjectPath opLDev = getReference1Instrumentation().generateObjectPath( op, dn );
			if ( isObjectPath )
			{
				iter.add( generateObjectPath( op, opLDev, opCompLDev ) );
			}
			else
			{
				iter.add( generateInstance( op, propertyList, opLDev, opCompLDev ) );
			}
		}
	}

	/**
	 * Any other association name adds nothing, but the iterator is still marked done; an endpoint
	 * of the wrong class, role or result role, or one that does not exist, also yields an empty
	 * result.
	 */
	@Override
	public void assocEnumerate( final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
			final CIMObjectPath objectName, final String resultClass, final String role,
			final String resultRole, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath, final boolean shouldTestInst) throws javax.wbem.WBEMException
	{
		try
		{
			if ( null != assocName
					&& "HITACHI_SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent"
							.equalsIgnoreCase( assocName.getObjectName() ) )
			{
				// From a composite LDEV extent, the matching snapshot extent is emitted only when
				// the head LUSE device number is found and reports isQSVvol.
				if ( objectName.getObjectName().equalsIgnoreCase( getReference1ClassName() )
						&& ( null == role || role.equalsIgnoreCase( getReference1PropertyName() ) )
						&& ( null == resultRole || resultRole
								.equalsIgnoreCase( getReference2PropertyName() ) )
						&& getReference1Instrumentation().instanceExists( objectName ) )
				{
					final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
							objectName, "SystemName" );
					final CIMProperty<?> deviceIDProp = objectName
							.getKey( "DeviceID" );
					if ( null != deviceIDProp )
					{
						final String deviceID = (String) deviceIDProp.getValue();
						if ( null != deviceID )
						{
							final DeviceNumber dnLDEV = DeviceNumber.findHeadLUSE( deviceID, device
									.getRMIObject() );
							if ( null != dnLDEV && dnLDEV.isQSVvol() )
							{
								if ( isObjectPath )
								{
									iter.add( getReference2Instrumentation().generateObjectPath(
											objectName, dnLDEV ) );
								}
								else
								{
									iter.add( getReference2Instrumentation().generateInstance(
											objectName, propertyList, dnLDEV ) );
								}
							}
						}
					}
				}
				else if ( objectName.getObjectName().equalsIgnoreCase( getReference2ClassName() )
						&& ( null == role || role.equalsIgnoreCase( getReference2PropertyName() ) )
						&& ( null == resultRole || resultRole
								.equalsIgnoreCase( getReference1PropertyName() ) )
						&& getReference2Instrumentation().instanceExists( objectName ) )
				{
					final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
							objectName, "SystemName" );
					final CIMProperty<?> deviceIDProp = objectName
							.getKey( "DeviceID" );
					if ( null != deviceIDProp )
					{
						final String deviceID = (String) deviceIDProp.getValue();
						if ( null != deviceID )
						{
							// From a snapshot extent, the device is resolved with find(..., true,
							// ...); its composite components, if any, are each resolved with
							// find(..., false, ...) and emitted as reference-1 objects.
							final DeviceNumber dn = DeviceNumber.find( deviceID, true, device
									.getRMIObject() );
							if ( dn != null )
							{
								final Long[] compDNs = dn.getCompositeComponents();
								// For example, components [10, 11] give two reference-1 results,
								// one per component that find resolves; with a null or empty
								// component array, the snapshot's own device number is emitted as
								// the single reference-1 object.
								if ( null != compDNs && compDNs.length > 0 )
								{
									for ( final Long compDN : compDNs )
									{
										final DeviceNumber dnLDEV = DeviceNumber.find( Long
												.toString( compDN ), false, device.getRMIObject() );
										if ( null != dnLDEV )
										{
											if ( isObjectPath )
											{
												// The object-path branch passes the raw component
												// number, while the instance branch passes the
												// resolved DeviceNumber.
												iter.add( getReference1Instrumentation()
														.generateObjectPath( objectName, compDN ) );
											}
											else
											{
												iter.add( getReference1Instrumentation()
														.generateInstance( objectName, propertyList,
																dnLDEV ) );
											}
										}
									}
								}
								else
								{
									if ( isObjectPath )
									{
										iter.add( getReference1Instrumentation().generateObjectPath(
												objectName, dn ) );
									}
									else
									{
										iter.add( getReference1Instrumentation().generateInstance(
												objectName, propertyList, dn ) );
									}
								}
							}
						}
					}
				}
			}
		}
		catch ( final WBEMException we )
		{
			// Error paths close the iterator before rethrowing, so the done call after the try
			// block is reached only on success.
			if ( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
		catch ( final Throwable th )
		{
			final WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th );
			if ( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}

		if ( null != iter )
		{
			iter.done();
		}
	}

	@Override
	public void enumerate( final CustomCloseableIterator<?> iter, final CIMObjectPath op,
			final String[] propertyList, final String filterQueryLanguage,
			final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath, final Hashtable<String, Object> expectedValues,
			final ReferenceInfo refInfo ) throws javax.wbem.WBEMException
	{
		// Every known device mapping is enumerated; with no mappings the iterator is simply marked
		// done.
		final Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();

		try
		{
			PassthruIterator<?> deviceIter;
			Callback<DeviceNumber> callback;

			// One PassthruIterator wraps the caller's iterator and is shared by every device's
			// callback, so all devices feed a single result stream.
			deviceIter = new PassthruIterator<>( iter );

			for ( final RMIObjectMapping device : devices )
			{
				callback = new Callback<DeviceNumber>( deviceIter, isObjectPath, refInfo, op,
						propertyList );

				// Restricts the enumeration to QSVVOL device numbers; each one is delivered to the
				// callback's returnItem.
				DeviceNumber.getDNs( device.getRMIObject(), callback, (short)-1 ,true,
						VolumeTypeEnum.QSVVOL);
			}

		}
		catch ( final WBEMException we )
		{
			if ( null != iter )
			{
				iter.setException( we );
				iter.close();
			}

			throw we;
		}
		catch ( final Throwable th )
		{
			// Wrap any other failure in a WBEMException on the iterator and rethrow it
			if ( null != iter )
			{
				final WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th
						.toString(), null, th );
				iter.setException( we );
				iter.close();
				throw we;
			}
		}
		finally
		{
			// done runs only if the iterator is still open, so it is skipped after an error path
			// or a callback failure has closed it.
			if ( null != iter && !iter.isClosed() )
			{
				iter.done();
			}
		}
	}

	/**
	 * Adds StartingAddress, EndingAddress and OrderIndex with fixed values from ProviderConstants
	 * rather than values read from the device.
	 */
	@Override
	public CIMProperty<?>[] getAdditionalProperties()
	{
		return new CIMProperty[]
		{ new CIMProperty(
				"StartingAddress",
				CIMDataType.UINT64_T, ProviderConstants.UINT64_ZED, false ),
		  new CIMProperty(
				"EndingAddress", CIMDataType.UINT64_T,
				ProviderConstants.UINT64_ZED, false ),
		  new CIMProperty(
				"OrderIndex", CIMDataType.UINT16_T,
				ProviderConstants.UINT16_ZED, false ) };
	}

	@Override
	public CIMInstance getInstance( final CIMObjectPath op, final String[] propertyList )
			throws javax.wbem.WBEMException
	{
		try
		{
			// Each endpoint path comes from its role key; if either key is missing, the lookup
			// falls through to CIM_ERR_NOT_FOUND.
			final CIMObjectPath opCompVol = null != op.getKey( getReference1PropertyName() ) ? (CIMObjectPath) op
					.getKey( getReference1PropertyName() ).getValue()
					: null;
			final CIMObjectPath opSnapVol = null != op.getKey( getReference2PropertyName() ) ? (CIMObjectPath) op
					.getKey( getReference2PropertyName() ).getValue()
					: null;
			if ( null != opCompVol && null != opSnapVol )
			{
				// Both endpoint instances are fetched before any matching, and the composite
				// instance's path is the one used in the result.
				final CIMInstance instComp = getReference1Instrumentation().getInstance( opCompVol, null);
				final CIMInstance instSnap = getReference2Instrumentation().getInstance( opSnapVol, null);
				final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( opSnapVol, "SystemName" );
				final String compDevID = null != opCompVol
						.getKey( "DeviceID" ) ? (String) opCompVol
						.getKey( "DeviceID" ).getValue() : null;
				final String snapDevID = null != opSnapVol
						.getKey( "DeviceID" ) ? (String) opSnapVol
						.getKey( "DeviceID" ).getValue() : null;
				final DeviceNumber dn = DeviceNumber.find( compDevID, true, device.getRMIObject() );
				if ( null != compDevID && null != dn )
				{
					final CIMObjectPath opNewComp = instComp.getObjectPath();
					// Equal device IDs on both ends mean a plain, non-composite device, answered
					// directly with the two fetched paths.
					if ( compDevID.equals( snapDevID ) )
					{//Not a composite device as compDevID and snapDevID are same.
						return generateInstance( op, propertyList, opNewComp, instSnap.getObjectPath() );
					}
					//its a composite

					final Long[] compositeDNs = dn.getCompositeComponents();
					if ( null != compositeDNs && compositeDNs.length > 0 )
					{
						for ( final Long compositeDN : compositeDNs )
						{
							// snapDevID is parsed as a decimal Long and compared with each
							// component, for example components [5, 7] with snapDevID "7" match on
							// the second; a non-numeric or null ID throws NumberFormatException,
							// which is caught below and reported as CIM_ERR_FAILED.
							if ( null != compositeDN && compositeDN.equals( new Long( snapDevID )) )
							{
								final DeviceNumber snapDN = DeviceNumber.find( snapDevID,
										true, device.getRMIObject() );
								// The returned snapshot path is regenerated from the snapshot's
								// device number instead of reusing the fetched instance's path.
								final CIMObjectPath opNewSnap = getReference2Instrumentation()
										.generateObjectPath( op, snapDN );
								return generateInstance( op, propertyList, opNewComp, opNewSnap );
							}
						}
					}
				}
			}
		}
		catch ( final WBEMException we )
		{
			throw we;
		}
		catch ( final Throwable th )
		{
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, th.toString(), null, th );
		}

		// Reached when a key is missing, the composite device is not found, or no component
		// matches the snapshot ID.
		throw new WBEMException( WBEMException.CIM_ERR_NOT_FOUND, op.toString() );
	}

	/**
	 * Copies the DeviceID and SystemName keys of a reference-1 path into the search table; absent
	 * keys are left out and values are cast to String.
	 */
	@Override
	public java.util.Hashtable<String, Object> getReference2SearchProperties( final CIMObjectPath opRef1 )
	{
		final Hashtable<String, Object> hTable = new Hashtable<String, Object>();
		{
			final String[] props =
			{ "DeviceID", "SystemName" };
			for ( final String prop : props )
			{
				final CIMProperty<?> cpProp = opRef1.getKey( prop );
				if ( null != cpProp )
				{
					final String val = (String) cpProp.getValue();

					hTable.put( prop, val );
				}
			}
		}

		return hTable;
	}

	/**
	 * Returns the association objects that reference objectName; unlike assocEnumerate it checks
	 * only role, since there is no result role here.
	 */
	@Override
	public void refEnumerate( final CustomCloseableIterator<?> iter, final CIMObjectPath assocName,
			final CIMObjectPath objectName, final String role, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery,
			final boolean continueOnError, final boolean isObjectPath )
			throws javax.wbem.WBEMException
	{
		try
		{
			if ( null != assocName
					&& "HITACHI_SnapshotVolumeCompositeExtentBasedOnCompositeLDEVExtent"
							.equalsIgnoreCase( assocName.getObjectName() ) )
			{
				String deviceID = null;

				if ( objectName.getObjectName().equalsIgnoreCase( getReference1ClassName() )
						&& ( null == role || role.equalsIgnoreCase( getReference1PropertyName() ) ) )
				{
					if ( getReference1Instrumentation().instanceExists( objectName ) )
					{
						final RMIObjectMapping device = ProviderLibs
								.getManagedDeviceFromObjectPath( objectName,
										"SystemName" );
						final CIMProperty<?> deviceIDProp = objectName
								.getKey( "DeviceID" );
						if ( null != deviceIDProp )
						{
							deviceID = (String) deviceIDProp.getValue();
							// Both endpoint paths are generated from the same head LUSE device
							// number, and nothing is added unless that device number is found and
							// reports isQSVvol.
							final DeviceNumber dnCompLDEV = DeviceNumber.findHeadLUSE( deviceID, device
									.getRMIObject() );
							if ( null != dnCompLDEV && dnCompLDEV.isQSVvol() )
							{
								final CIMObjectPath opLDev = getReference1Instrumentation()
										.generateObjectPath( objectName, dnCompLDEV );
								final CIMObjectPath opCompLDev = getReference2Instrumentation()
										.generateObjectPath( objectName, dnCompLDEV );
								if ( isObjectPath )
								{
									iter.add( generateObjectPath( objectName, opLDev, opCompLDev ) );
								}
								else
								{
									iter.add( generateInstance( objectName, propertyList, opLDev,
											opCompLDev ) );
								}
							}
						}
					}
				}
				else if ( objectName.getObjectName().equalsIgnoreCase( getReference2ClassName() )
						&& ( null == role || role.equalsIgnoreCase( getReference2PropertyName() ) )
						&& getReference2Instrumentation().instanceExists( objectName ) )
				{
					final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(
							objectName, "SystemName" );
					final CIMProperty<?> deviceIDProp = objectName
							.getKey( "DeviceID" );
					if ( null != deviceIDProp )
					{
						deviceID = (String) deviceIDProp.getValue();

						if ( null != deviceID )
						{
							final DeviceNumber dn = DeviceNumber.find( deviceID, true, device
									.getRMIObject() );
							// If find returns null, addCompositeDN adds nothing and the result is
							// empty.
							addCompositeDN(iter, objectName, dn, isObjectPath, propertyList);
						}
					}
				}
			}
		}
		catch ( final WBEMException we )
		{
			if ( null != iter )
			{
				iter.setException( we );
				iter.close();
			}

			throw we;
		}
		catch ( final Throwable th )
		{
			final WBEMException we = new WBEMException( WBEMException.CIM_ERR_FAILED, th
					.toString(), null, th );

			// Unexpected failures are also logged at SEVERE level here before being wrapped as
			// CIM_ERR_FAILED.
			mLogger.log( Level.SEVERE, th.getLocalizedMessage(), th );

			if ( null != iter )
			{
				iter.setException( we );
				iter.close();
			}

			throw we;
		}

		// Reached only after a successful pass, because both catch blocks close the iterator and
		// rethrow.
		if ( null != iter )
		{
			iter.done();
		}
	}

}
