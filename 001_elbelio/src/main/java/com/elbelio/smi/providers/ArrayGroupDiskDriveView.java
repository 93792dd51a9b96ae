/*
 * Answers the CIM requests of one association provider by passing each to a single instrumentation
 * object that the constructor resolves from a fully qualified class name. Every override reads
 * that object back through getInstrumentation and forwards its own parameters unchanged. The only
 * step this class adds is the authorizeGet call before instance lookups.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ArrayGroupDiskDriveView extends BaseAssociatorProvider
{
  public ArrayGroupDiskDriveView()
    {
      // The class name is a plain string, so the compiler does not check it against any class.
      this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.ArrayGroupDiskDriveViewInstrumentation"));
    }
  
  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) 
    throws WBEMException
  {
    // Runs ahead of the lookup; if it throws, no instance is fetched.
    authorizeGet();
    return this.getInstrumentation().getInstance(op, propertyList);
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

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, 
    String[] propertyList, String filterQueryLanguage, String filterQuery, 
    boolean continueOnError, boolean isObjectPath) 
    throws WBEMException
  {
    // Both extra enumerate parameters of the instrumentation receive null.
    this.getInstrumentation().enumerate(iter, op, propertyList, 
      filterQueryLanguage, filterQuery, continueOnError, isObjectPath, 
      null, null);
  }

  @Override
  protected void refEnumerate(CustomCloseableIterator<?> iter, 
    CIMObjectPath assocName, CIMObjectPath objectName, String sourceRole, 
    String[] propertyList, String filterQueryLanguage, String filterQuery, 
    boolean continueOnError, boolean isObjectPath) 
    throws WBEMException
  {
    // Being void, it returns results only through iter.
    this.getInstrumentation().refEnumerate(iter, assocName, objectName, 
      sourceRole, propertyList, filterQueryLanguage, filterQuery, 
      continueOnError, isObjectPath);
  }
}
