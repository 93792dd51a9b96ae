/*
 * Handles the CIM operations of one association provider by delegating each of them to an
 * instrumentation object that the constructor resolves from a fully qualified class name. The four
 * overrides keep no state. Each reads the stored instrumentation through getInstrumentation and
 * hands on its parameters exactly as received.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class ArrayGroupBasedOnDiskExtent extends BaseAssociatorProvider
{
  public ArrayGroupBasedOnDiskExtent()
  {
    // The name is an ordinary string, so a typo in it is not caught by the compiler.
    this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance(
      "com.elbelio.smi.instrumentation.ArrayGroupBasedOnDiskExtentInstrumentation"));
  }

  @Override
  protected void enumerate(CustomCloseableIterator<?> iter, CIMObjectPath op, 
    String[] propertyList, String filterQueryLanguage, String filterQuery, 
    boolean continueOnError, boolean isObjectPath) 
    throws WBEMException
  {
    // The final two arguments are null, filling instrumentation parameters this provider does not
    // supply.
    this.getInstrumentation().enumerate(iter, op, propertyList, 
      filterQueryLanguage, filterQuery, continueOnError, isObjectPath, 
      null, null);
  }

  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) 
    throws WBEMException
  {
    // Called first; a throw from it prevents the instance lookup.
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
    // Void, so any associated objects reach the caller only through iter.
    this.getInstrumentation().assocEnumerate(iter, assocName, objectName, 
      resultClass, role, resultRole, propertyList, filterQueryLanguage, 
      filterQuery, continueOnError, isObjectPath);
  }
}
