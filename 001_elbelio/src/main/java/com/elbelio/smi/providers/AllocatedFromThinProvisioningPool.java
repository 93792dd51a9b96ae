/*
 * Answers the CIM operations of one association provider by forwarding each of them to a single
 * instrumentation object. The constructor resolves that object from a fully qualified class name
 * and stores it. Every override reads it back through getInstrumentation and passes its arguments
 * on unchanged, so all behavior lives in the instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AllocatedFromThinProvisioningPool extends BaseAssociatorProvider
{
  public AllocatedFromThinProvisioningPool()
  {
    this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
      "com.elbelio.smi.instrumentation.AllocatedFromThinProvisioningPoolInstrumentation"));
  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, 
    String[] propertyList, String filterQueryLanguage, String filterQuery, 
    boolean continueOnError, boolean isObjectPath) 
    throws WBEMException
  {
    // Two trailing nulls fill the instrumentation's extra enumerate parameters, which this
    // provider leaves unset.
    this.getInstrumentation().enumerate(iter, op, propertyList, 
      filterQueryLanguage, filterQuery, continueOnError, isObjectPath, 
      null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) 
    throws WBEMException
  {
    // Called ahead of the lookup; an exception from it ends the call before the instrumentation is
    // reached.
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
    // Being void, the method hands back nothing itself; any references reach the caller through
    // iter.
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
    this.getInstrumentation().assocEnumerate(iter, assocName, objectName, 
      resultClass, role, resultRole, propertyList, filterQueryLanguage, 
      filterQuery, continueOnError, isObjectPath);
  }
}
