/*
 * Acts as an iterator callback that keeps only FC port items of one requested port type and turns
 * each kept item into an object path, an instance or a reference, which it adds to the shared
 * iterator inherited from IteratorCallbackIMPL. The two public constructors each set exactly one
 * provider and leave the other null, and returnItem picks the association branch whenever
 * assocProvider is non-null. Items of other types are skipped but still report true, so the
 * producer keeps going. A return of false means the iterator is already closed and the producer
 * should stop.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.BaseAssocInstrumentation;
import com.elbelio.smi.instrumentation.BaseInstrumentation;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class FCPortCallbackHandler<E extends FCPort> extends IteratorCallbackIMPL<E>
{
	/**
	 * Port type an item must match in returnItem; items of any other type are passed over.
	 */
	private final FCPort.PortTypeRequested typeWanted;
    private final BaseInstrumentation provider;
    private final BaseAssocInstrumentation assocProvider;

	public FCPortCallbackHandler(final CustomCloseableIterator<?> iter, final boolean isObjectPath,
			final ReferenceInfo refInfo, final CIMObjectPath op, final String[] propertyList,
			final FCPort.PortTypeRequested requestedType,
	        final BaseAssocInstrumentation bai)
	{
		// Association constructor: the instance provider is left null, which sends every matching
		// item through returnAssocItem.
		this(iter, isObjectPath, refInfo, op, propertyList, requestedType, null, bai);
	}

	public FCPortCallbackHandler(final CustomCloseableIterator<?> iter, final boolean isObjectPath,
			final ReferenceInfo refInfo, final CIMObjectPath op, final String[] propertyList,
			final FCPort.PortTypeRequested requestedType,
	        final BaseInstrumentation bi)
	{
		// Instance constructor: assocProvider stays null, which sends every matching item through
		// returnInstanceItem.
		this(iter, isObjectPath, refInfo, op, propertyList, requestedType, bi, null);
	}

	private FCPortCallbackHandler(final CustomCloseableIterator<?> iter, final boolean isObjectPath,
			final ReferenceInfo refInfo, final CIMObjectPath op, final String[] propertyList,
			final FCPort.PortTypeRequested requestedType,
	        final BaseInstrumentation bi, final BaseAssocInstrumentation bai)
	{
		super(iter, isObjectPath, refInfo, op, propertyList);
		this.typeWanted = requestedType;
		this.provider = bi;
		this.assocProvider = bai;
	}

	/**
	 * Builds the two endpoint paths from the same item through the association's reference-1 and
	 * reference-2 instrumentations, then adds either the association path or the association
	 * instance built from them, depending on mIsObjectPath.
	 */
	private boolean returnAssocItem(final E item) {
		boolean ret = true;
		if( !mIter.isClosed() ) {
            try {
                final CIMObjectPath opRef1 = this.assocProvider.getReference1Instrumentation().generateObjectPath(mOP, item);
                final CIMObjectPath opRef2 = this.assocProvider.getReference2Instrumentation().generateObjectPath(mOP, item);

                if( mIsObjectPath ) {
    				mIter.add(this.assocProvider.generateObjectPath(mOP, opRef1, opRef2));
                }
                else {
                	mIter.add(this.assocProvider.generateInstance(mOP, mPropertyList, opRef1, opRef2));
                }
            }
            catch(final javax.wbem.WBEMException we) {
                mIter.setException(we);
            }
            catch(final Throwable thrown) {
            	// Any other failure is wrapped as CIM_ERR_FAILED and also closes the iterator, so
            	// the next call returns false.
            	final javax.wbem.WBEMException we = new javax.wbem.WBEMException(javax.wbem.WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
                mIter.setException(we);
                mIter.close();
            }
		}
		else {
			ret = false;
		}

		return ret;
	}

	private boolean returnInstanceItem(final E item) {
		boolean ret = true;
		if( !mIter.isClosed() ) {
            try {
				// Reference info takes precedence over mIsObjectPath: the path goes to mRefInfo,
				// which adds the reference to the iterator.
				if(null != mRefInfo) {
					final CIMObjectPath retOP = this.provider.generateObjectPath(mOP, item);
					mRefInfo.addReference(mIter, retOP);
				}
				else if( mIsObjectPath ) {
					final CIMObjectPath retOP = this.provider.generateObjectPath(mOP, item);
					mIter.add(retOP);
				}
				else {
					final CIMInstance ci = this.provider.generateInstance(mOP, mPropertyList, item);
					// Only the requested properties are kept on the instance before it is added.
					mIter.add( ci.filterProperties(mPropertyList) );
				}
            }
            catch(final javax.wbem.WBEMException we) {
                mIter.setException(we);
            }
            catch(final Throwable thrown) {
            	final javax.wbem.WBEMException we = new javax.wbem.WBEMException(javax.wbem.WBEMException.CIM_ERR_FAILED, thrown.toString(), null, thrown);
                mIter.setException(we);
                mIter.close();
            }
		}
		else {
			ret = false;
		}

		return ret;
	}

	@Override
	public boolean returnItem(final E item) {
		boolean ret = false;
		if( item.isRequestedType( this.typeWanted ) ) {
			if(this.assocProvider == null ) {
				ret = returnInstanceItem(item);
			}
			else {
				ret = returnAssocItem(item);
			}
		}
		else {
			// Skipped items answer true so the producer keeps delivering the remaining ports.
			ret = true;
		}

		return ret;
	}
}
