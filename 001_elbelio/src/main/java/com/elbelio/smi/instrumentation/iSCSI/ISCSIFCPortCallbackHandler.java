/*
 * Filters the ports that a port walk pushes to it: iSCSI ports go into the given iterator while it
 * is open, and the walk's completion or error is forwarded to that iterator.
 */
package com.elbelio.smi.instrumentation.iSCSI;

import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.IteratorCallbackIMPL;
import com.ws.wbem.CloseableAddableIterator;

import javax.wbem.WBEMException;

/**
 * Puts the iSCSI ports among the ports it is given into an iterator.
 */
public class ISCSIFCPortCallbackHandler extends IteratorCallbackIMPL<FCPort> {

    private final CloseableAddableIterator<FCPort> iter;

    public ISCSIFCPortCallbackHandler(CloseableAddableIterator<FCPort> iter) {
        super(null, false, null, null, null);
        this.iter = iter;
    }

    @Override
    public boolean returnItem(FCPort item) {
        // Ports are added only while the iterator is open; the return value reports whether it
        // still is.
        if (item.isRequestedType(FCPort.PortTypeRequested.iSCSI) && !iter.isClosed()) {
            iter.add(item);
        }
        return !iter.isClosed();
    }

    @Override
    public void done() {
        iter.done();
    }

    @Override
    public void exceptionOccurred(WBEMException thrown) {
        // The error is stored before closing, so a reader of the closed iterator finds it.
        iter.setException(thrown);
        iter.close();
    }
}
