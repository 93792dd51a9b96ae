/*
 * Iterator of CIM instances or object paths that a producer fills, built on the library's
 * closeable addable iterator with fixed construction arguments.
 */
package com.elbelio.smi.common;

import com.ws.wbem.CloseableAddableIterator;

import java.io.Serializable;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

@SuppressWarnings("serial")
public class CustomCloseableIterator<E extends Serializable> extends
		CloseableAddableIterator<E> {

	public CustomCloseableIterator() {
		super(5, 75000, 30);
	}

	public void add(CIMInstance retOP) {
		add((E) retOP);
	}

	public void add(CIMObjectPath retOP) {
		add((E) retOP);
	}

}
