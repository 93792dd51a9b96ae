/*
 * Serves one CIM association to the WBEM server by handing every request to a single
 * instrumentation object. The constructor looks that object up by fully qualified class name and
 * stores it with setInstrumentation. Each override later reads it back through getInstrumentation
 * and forwards its own arguments unchanged, so instance lookups, plain enumeration and both
 * association traversals share that one stored instrumentation.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AllocatedFromStoragePoolView extends BaseAssociatorProvider
{
  public AllocatedFromStoragePoolView()
    {
      // The class name is a plain string, so the compiler does not check it against any existing
      // class.
      this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AllocatedFromStoragePoolViewInstrumentation"));
    }
  
  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) 
    throws WBEMException
  {
    // Runs first, so if it throws, the instrumentation is never asked for the instance.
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
    // The instrumentation's enumerate takes two arguments beyond this method's own, and both are
    // passed as null.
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
    this.getInstrumentation().refEnumerate(iter, assocName, objectName, 
      sourceRole, propertyList, filterQueryLanguage, filterQuery, 
      continueOnError, isObjectPath);
  }
}
