/*
 * Serves an indication class that offers no instances: enumerate and getInstance each call
 * authorizeGet and then throw CIM_ERR_NOT_SUPPORTED. Its working part is subscription handling.
 * authorizeFilter lets a filter through to the base check only while
 * AlertIndicationInstrumentation reports a nonzero sleep interval, and getSupportedIndications
 * returns the names that instrumentation lists.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.instrumentation.AlertIndicationInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class AlertIndication extends BaseProvider {

    public AlertIndication() {
        super();
        setInstrumentation(BaseInstrumentation
                .getInstrumentationInstance("com.elbelio.smi.instrumentation.AlertIndicationInstrumentation")); //$NON-NLS-1$
    }

    @Override
    public void authorizeFilter(final CIMInstance pFilter, final CIMInstance pListener,
            final CIMInstance pSubscription, final String[] pFilterQueryList, final CIMObjectPath[] pClasses,
            final String[] pChecks) throws WBEMException {

		authorizeGet();
		
        // A sleep interval of exactly zero counts as indications being off, so the subscription is
        // refused with CIM_ERR_NOT_SUPPORTED and the base filter check is never reached.
        if (0 != AlertIndicationInstrumentation.getSleepMillis()) {
            // indications are being sent, so subscriptions are permitted
            super.authorizeFilter(pFilter, pListener, pSubscription, pFilterQueryList, pClasses, pChecks);
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
        }
    }

    @Override
    protected void enumerate(final CustomCloseableIterator<?> pIter, final CIMObjectPath pOP,
            final String[] pPropList, final String pFilterQueryLanguage, final String pFilterQuery,
            final boolean pContinueOnError, final boolean pIsObjectPath) throws WBEMException {

        authorizeGet();
        // authorizeGet runs before this unconditional throw, so the authorization check still
        // applies to a request that can never return data.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    @Override
    public CIMInstance getInstance(final CIMObjectPath pOP, final String[] pPropertyList) throws WBEMException {
        // since we are not supporting the use of this Class, we report it as
        // not supported
        authorizeGet();
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    @Override
    public String[] getSupportedIndications() {
        return AlertIndicationInstrumentation.getSupportedIndications();
    }

}
