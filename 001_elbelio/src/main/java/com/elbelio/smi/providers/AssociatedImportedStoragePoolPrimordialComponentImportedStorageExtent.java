/*
 * Serves one association provider by handing every CIM request to a single instrumentation object,
 * chosen by fully qualified class name when the provider is built. Each override reads that object
 * back through getInstrumentation and forwards its parameters as given. Only getInstance adds a
 * step of its own, calling authorizeGet first.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AssociatedImportedStoragePoolPrimordialComponentImportedStorageExtent extends BaseAssociatorProvider
{
  public AssociatedImportedStoragePoolPrimordialComponentImportedStorageExtent()
    {
      // The string is not checked by the compiler against any class.
      this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AssociatedImportedStoragePoolPrimordialComponentImportedStorageExtentInstrumentation"));
    }
  
  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
    throws WBEMException
  {
    // Placed before the delegation, so a throw from it ends the call without fetching the
    // instance.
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
    // The instrumentation's enumerate takes two more arguments than this override; both are null
    // here.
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
    // Void like the other traversals; references come back through iter.
    this.getInstrumentation().refEnumerate(iter, assocName, objectName, 
      sourceRole, propertyList, filterQueryLanguage, filterQuery, 
      continueOnError, isObjectPath);
  }
}
