/*
 * Forwards each CIM operation of this association provider to one instrumentation object, resolved
 * by fully qualified class name in the constructor and stored with setInstrumentation. The
 * overrides keep no state. getInstance, enumerate, refEnumerate and assocEnumerate each read the
 * stored object with getInstrumentation and pass their arguments through, including
 * continueOnError and isObjectPath.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AssociatedBlockStatisticsManifestCollection extends BaseAssociatorProvider
{
  public AssociatedBlockStatisticsManifestCollection()
    {
      this.setInstrumentation(BaseInstrumentation.getInstrumentationInstance("com.elbelio.smi.instrumentation.AssociatedBlockStatisticsManifestCollectionInstrumentation"));
    }
  
  @Override
  public CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
    throws WBEMException
  {
    // Called first, so an exception from it stops the request before the instrumentation is asked.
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
    // Returns nothing itself; associated objects reach the caller only through iter, passed on
    // unchanged.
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
    // Two nulls fill the extra parameters of the instrumentation's enumerate.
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
    // Same pass-through as assocEnumerate, with sourceRole in place of role and resultRole.
    this.getInstrumentation().refEnumerate(iter, assocName, objectName, 
      sourceRole, propertyList, filterQueryLanguage, filterQuery, 
      continueOnError, isObjectPath);
  }
}
