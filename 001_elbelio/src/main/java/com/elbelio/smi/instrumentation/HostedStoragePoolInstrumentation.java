/*
 * Serves the association that links a storage system to its storage pools. Requests that start
 * from the system side are not answered here but handed to the pool instrumentation's enumerate,
 * with a SystemName entry in expectedValues and, from enumerate and refEnumerate, a ReferenceInfo
 * describing the association. Requests that start from a pool resolve the owning device and add a
 * single result. Who finishes the caller's iterator therefore varies: assocEnumerate and
 * refEnumerate leave it to the delegate when they hand work over, enumerate wraps it and finishes
 * it itself, and otherwise this class calls done(). On failure each method stores the exception on
 * the iterator, closes it and rethrows.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.PassthruIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Collection;
import java.util.Hashtable;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class HostedStoragePoolInstrumentation extends BaseAssocInstrumentation
{

    /**
     * Reference 1 is the storage system as GroupComponent and reference 2 is the storage pool as
     * PartComponent. Several methods below repeat these role and class names as literals, so a
     * change here must be mirrored there.
     */
    protected HostedStoragePoolInstrumentation()
    {
        super("HITACHI_HostedStoragePool", "HITACHI_StorageSystem", "GroupComponent",
             BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.StorageSystemInstrumentation"),
             "HITACHI_StoragePool", "PartComponent",
             BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.StoragePoolInstrumentation")
        );
    }

    /*
     * (non-Javadoc)
     * @see com.elbelio.smi.instrumentation.BaseAssocInstrumentation#assocEnumerate(com.elbelio.smi.common.
     * CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String,
     * java.lang.String, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean)
     */
    @Override
    public void assocEnumerate(	CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
                                String resultClass, String role, String resultRole, String[] propertyList,
                                String filterQueryLanguage, String filterQuery, boolean continueOnError,
                                boolean isObjectPath
                              ) throws WBEMException
    {
        // Tracks whether this method still has to finish the iterator itself.
        boolean closeIter = true;
        try
            {
                if (null != assocName
                    && "HITACHI_HostedStoragePool".equalsIgnoreCase(assocName.getObjectName()))
                {

                    if (objectName.getObjectName().equalsIgnoreCase(getReference1ClassName()))
                    {
                        // A null role or resultRole matches anything; otherwise a storage-system
                        // starting point needs role GroupComponent and resultRole PartComponent,
                        // compared case-insensitively.
                        if ((null == role || role.equalsIgnoreCase("GroupComponent"))
                            && (null == resultRole || resultRole.equalsIgnoreCase("PartComponent")))
                        {

                            if (getReference1Instrumentation().instanceExists(objectName))
                            {
                                RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(	objectName,
                                                                                                        "Name");
                                // The pool enumerate receives a SystemName entry holding this
                                // device's storage-system name, objectName as its op, the caller's
                                // property list and isObjectPath, and a null ReferenceInfo.
                                Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                                expectedVals.put("SystemName", device.getStorageSystemName());

                                // Set before the call, so even if the delegate throws, the finally
                                // block will not call done(); the catch blocks still store the
                                // exception and close the iterator.
                                closeIter = false; //its up to the enumerate method to close it
                                this.getReference2Instrumentation().enumerate(	iter,
                                                                                    objectName,
                                                                                    propertyList,
                                                                                    filterQueryLanguage,
                                                                                    filterQuery,
                                                                                    continueOnError,
                                                                                    isObjectPath,
                                                                                    expectedVals,
                                                                                    null);
                            }
                        }
                    }
                    else if (objectName.getObjectName().equalsIgnoreCase(getReference2ClassName()))
                    {
                        // From a pool path the roles are reversed, and at most one result, the
                        // owning storage system, is added.
                        if ((null == role || role.equalsIgnoreCase("PartComponent"))
                            && (null == resultRole || resultRole.equalsIgnoreCase("GroupComponent"))
                            && this.getReference2Instrumentation().instanceExists(objectName))
                        {

                            // A pool is mapped to its device through its InstanceID key.
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                                                  "InstanceID");

                            if (isObjectPath)
                                iter.add(this.getReference1Instrumentation().generateObjectPath(objectName,
                                                                                                device.getRMIObject()));
                            else
                                iter.add(this.getReference1Instrumentation().generateInstance(objectName,
                                                                                              propertyList,
                                                                                              device.getRMIObject()));
                        }
                    }
                }

            }
            catch (WBEMException we)
            {
                if (null != iter)
                {
                    iter.setException(we);
                    iter.close();
                }
                throw we;
            }
            catch (Throwable th)
            {
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                if (null != iter)
                {
                    iter.setException(we);
                    iter.close();
                }
                throw we;
            }
            finally
            {
                // Also runs after the catch blocks; the isDone() check keeps done() from being
                // called on an iterator that is already finished.
                if (closeIter && null != iter && !iter.isDone())
                    iter.done();
            }

    }

    /*
     * (non-Javadoc)
     * @see com.elbelio.smi.instrumentation.BaseInstrumentation#enumerate(com.elbelio.smi.common.
     * CustomCloseableIterator, javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String,
     * boolean, boolean, java.util.Hashtable, com.elbelio.smi.common.ReferenceInfo)
     */
    @Override
    public void enumerate(	CustomCloseableIterator<?> iter, CIMObjectPath op, String[] propertyList,
                       	String filterQueryLanguage, String filterQuery, boolean continueOnError,
                       	boolean isObjectPath, Hashtable<String, Object> expectedValues, ReferenceInfo refInfo
                       ) throws WBEMException
    {

        // Each device's pools are produced by one delegated call, so an empty mapping collection
        // gives an empty result that the finally block finishes.
        Collection<RMIObjectMapping> devices = RMIObjectMapping.getAllRMIObjectMappings();
        try
            {
                // Every per-device call writes through this wrapper instead of iter, and iter
                // itself is finished once, in the finally block after the loop.
                PassthruIterator<?> deviceIter = new PassthruIterator<>(iter);
                for (RMIObjectMapping device : devices)
                {
                    CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(op, device.getRMIObject());
                    // A path that names only the pool class in the request's namespace, with no
                    // keys, is passed to the pool enumerate as its op.
                    CIMObjectPath spOP = new CIMObjectPath(	op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_StoragePool",
                                                                null);

                    // The ReferenceInfo carries the system path as the GroupComponent end, the
                    // role pair, the caller's property list and isObjectPath, and this
                    // instrumentation. The pool enumerate itself is called with an empty property
                    // list, no filter and isObjectPath true.
                    ReferenceInfo newRefInfo = new ReferenceInfo(ssOP, null, "GroupComponent", "PartComponent",
                                                                 propertyList, isObjectPath, this);

                    Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                    expectedVals.put("SystemName", device.getStorageSystemName());

                    this.getReference2Instrumentation().enumerate(deviceIter, spOP, new String[]{}, null, null,
                                                                      continueOnError, true, expectedVals, newRefInfo);
                }
            }
            catch (WBEMException we)
            {
                if (null != iter)
                {
                    iter.setException(we);
                    iter.close();
                }
                throw we;
            }
            catch (Throwable th)
            {
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                if (null != iter)
                {
                    iter.setException(we);
                    iter.close();
                }
                throw we;
            }
            finally
            {
                if (null != iter && !iter.isDone())
                    iter.done();
            }
    }

    /*
     * (non-Javadoc)
     * @see com.elbelio.smi.instrumentation.BaseAssocRefInstrumentation#refEnumerate(com.elbelio.smi.common.
     * CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String[],
     * java.lang.String, java.lang.String, boolean, boolean)
     */
    @Override
    public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
                             String role, String[] propertyList, String filterQueryLanguage, String filterQuery,
                             boolean continueOnError, boolean isObjectPath
                            ) throws WBEMException
    {
        try
            {
                if (null != assocName
                    && "HITACHI_HostedStoragePool".equalsIgnoreCase(assocName.getObjectName()))
                {

                    // A copy of objectName with the same scheme, host, port, namespace, class,
                    // keys and XML schema name. It is used as the system reference handed on, or
                    // as the pool endpoint of the association.
                    CIMObjectPath opRef = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                                                            objectName.getObjectName(), objectName.getKeys(), objectName.getXmlSchemaName());

                    // Class names are matched here as literals, not through the reference getters.
                    if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StorageSystem"))
                    {
                        // Only role is checked; a null role accepts this end.
                        if ((null == role || role.equalsIgnoreCase("GroupComponent"))
                            && this.getReference1Instrumentation().instanceExists(objectName))
                        {
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                                                  "Name");
                            CIMObjectPath spOP = new CIMObjectPath(objectName.getScheme(),
                                                                   objectName.getHost(), objectName.getPort(), objectName.getNamespace(),
                                                                   "HITACHI_StoragePool", null);

                            // Same delegation as enumerate but for one device, with the copied
                            // path in the ReferenceInfo and the caller's iterator passed straight
                            // through.
                            ReferenceInfo newRefInfo = new ReferenceInfo(opRef, null, "GroupComponent",
                                                                         "PartComponent", propertyList, isObjectPath,
                                                                         this);

                            Hashtable<String, Object> expectedVals = new Hashtable<String, Object>();
                            expectedVals.put("SystemName", device.getStorageSystemName());

                            // the called enumerate finishes the iterator itself
                            this.getReference2Instrumentation().enumerate(	iter, spOP, new String[]{}, null,
                                                                                null, continueOnError, true, expectedVals,
                                                                                newRefInfo);
                            // Returning here skips the done() calls below, leaving the iterator to
                            // the delegate.
                            return;
                        }
                    }
                    else if (objectName.getObjectName().equalsIgnoreCase("HITACHI_StoragePool"))
                    {
                        if ((null == role || role.equalsIgnoreCase("PartComponent"))
                            && this.getReference2Instrumentation().instanceExists(objectName))
                        {

                            // The pool's InstanceID key locates the device, the storage-system
                            // path is generated from it, and the copied pool path forms the other
                            // end.
                            RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(objectName,
                                                                                                  "InstanceID");
                            CIMObjectPath ssOP = getReference1Instrumentation().generateObjectPath(objectName,
                                                                                                    device.getRMIObject());

                            if (isObjectPath)
                                iter.add(this.generateObjectPath(objectName, ssOP, opRef));
                            else
                                iter.add(this.generateInstance(objectName, propertyList, ssOP, opRef));
                            // This method has no finally block, so each exit that does not
                            // delegate calls done() itself: here, after a failed match below, and
                            // when the association name differs.
                            if (null != iter)
                                iter.done();
                            return;

                        }
                    }

                    if (null != iter)
                        iter.done();

                }
                else if (null != iter)
                    iter.done();

            }
            catch (WBEMException we)
            {
                if (null != iter)
                {
                    iter.setException(we);
                    iter.close();
                }
                throw we;
            }
            catch (Throwable th)
            {
                // Non-WBEM throwables become CIM_ERR_FAILED, with the original as the cause, and
                // are reported through the iterator like a WBEMException.
                WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
                if (null != iter)
                {
                    iter.setException(we);
                    iter.close();
                }
                throw we;
            }

    }

}
