/*
 * Routes every CIM request for this association provider to one instrumentation object, which the
 * constructor looks up by its fully qualified class name. The overrides hold no state of their
 * own. Each reads the stored instrumentation with getInstrumentation and forwards its parameters
 * as received, including the continueOnError and isObjectPath flags.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AllocatedFromUnpairedSnapshotVolumePool extends BaseAssociatorProvider
{
  public AllocatedFromUnpairedSnapshotVolumePool()
  {
    // The lookup runs once, when this provider is constructed.
    this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
      "com.elbelio.smi.instrumentation.AllocatedFromUnpairedSnapshotVolumePoolInstrumentation"));
  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, 
    String[] propertyList, String filterQueryLanguage, String filterQuery, 
    boolean continueOnError, boolean isObjectPath) 
    throws WBEMException
  {
    // Both extra parameters of the instrumentation's enumerate are given null here.
    this.getInstrumentation().enumerate(iter, op, propertyList, 
      filterQueryLanguage, filterQuery, continueOnError, isObjectPath, 
      null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) 
    throws WBEMException
  {
    // Must precede the delegation: if it throws, no instance is fetched.
    authorizeGet();
    return this.getInstrumentation().getInstance(op, propertyList);
  }

  @Override
  protected void refEnumerate(CustomCloseableIterator<?> iter, 
    CIMObjectPath assocName, CIMObjectPath objectName, String sourceRole, 
    String[] propertyList, String filterQueryLanguage, String filterQuery, 
    boolean continueOnError, boolean isObjectPath) 
    throws WBEMException
  {
    this.getInstrumentation().refEnumerate(iter, assocName, objectName, 
      sourceRole, propertyList, filterQueryLanguage, filterQuery, 
      continueOnError, isObjectPath);
  }

  @Override
  protected void assocEnumerate(CustomCloseableIterator<?> iter, 
    CIMObjectPath assocName, CIMObjectPath objectName, String resultClass, 
    String role, String resultRole, String[] propertyList, 
    String filterQueryLanguage, String filterQuery, boolean continueOnError, 
    boolean isObjectPath) 
    throws WBEMException
  {
    // No result is returned; associated objects reach the caller only through iter, passed on as
    // given.
    this.getInstrumentation().assocEnumerate(iter, assocName, objectName, 
      resultClass, role, resultRole, propertyList, filterQueryLanguage, 
      filterQuery, continueOnError, isObjectPath);
  }
}
