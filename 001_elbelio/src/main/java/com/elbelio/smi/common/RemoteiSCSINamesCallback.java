/*
 * Filters iSCSI target ports delivered to an enumeration and emits the remote iSCSI names of their
 * targets. For each target and remote name, a match needs the domain ID, controller ID and client
 * type to agree where they were given, and the name to equal the expected host ID. Each match goes
 * to the ReferenceInfo if there is one, otherwise to the iterator as an object path or as an
 * instance cut to the property list. Any failure is stored on the iterator, which is then closed.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.instrumentation.BaseInstrumentation;

import java.util.Iterator;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public class RemoteiSCSINamesCallback
<E extends ISCSITargetPort> extends IteratorCallbackIMPL<E> {

	private final short expCtrID;
	private final String expClientType;
	private final short expDomainID;
	private final BaseInstrumentation instrumentation;
	private final String expHostID;

	public RemoteiSCSINamesCallback( CustomCloseableIterator<?> iter, boolean isObjectPath,
								     ReferenceInfo refInfo, CIMObjectPath op, 
								     String[] propertyList, String expClientType, String expHostID, 
								     String expCtrID, String expDomainID, BaseInstrumentation instrumentation) {
		super(iter, isObjectPath, refInfo, op, propertyList);
		this.expHostID = expHostID;
		// A null ID becomes -1, which turns that filter off; a non-numeric ID makes the
		// constructor throw NumberFormatException.
		this.expCtrID = (null == expCtrID) ? (short)-1 : Short.parseShort(expCtrID);
		this.expClientType = expClientType;
		this.expDomainID = (null == expDomainID) ? (short)-1 : Short.parseShort(expDomainID);
		this.instrumentation = instrumentation;
	}

	@Override
	public boolean returnItem(E item) {
		boolean ret = true;
		if( !mIter.isDone() ) {
			try {
				ISCSITargetPort port = item;
				List<ISCSITargetPort.ISCSITarget> targets = port.getTargets();
				Iterator<ISCSITargetPort.ISCSITarget> iter = targets.iterator();
				while( iter.hasNext() ) {
					ISCSITargetPort.ISCSITarget target = iter.next();
					List<ISCSITargetPort.RemoteiSCSIName> rNames = target.getRemoteNames();
					Iterator<ISCSITargetPort.RemoteiSCSIName> riter = rNames.iterator();
					while( riter.hasNext() ) {
						ISCSITargetPort.RemoteiSCSIName rName = riter.next();
						// The host mode ID keeps only its low byte, so 300 becomes 44 before the
						// client type is worked out.
						byte client = new Integer(target.getHostModeID()).byteValue();
						if( -1 != this.expDomainID && target.getId() != this.expDomainID) {
							continue;
						}
						if( -1 != this.expCtrID && expCtrID != FCPort.getCtrlID((short)port.getPortId(), target.getSerialNumber())) {
							continue;
						}
						if (null != this.expClientType && !expClientType.equals(PortandHostGroupInfo.setClientType(client))) {
							continue;
						}
						if (!rName.getName().equals(this.expHostID)) {
							continue;
						}
						if ( null != mRefInfo ) {
							mRefInfo.addReference(mIter, this.instrumentation.generateObjectPath(this.mOP, target, rName.getName()));
						}else if( this.mIsObjectPath ) {
							mIter.add(this.instrumentation.generateObjectPath(this.mOP, target, rName.getName()));
						}else {
							CIMInstance ci = this.instrumentation.generateInstance(this.mOP,this.mPropertyList,target,rName.getName());
							mIter.add(ci.filterProperties(this.mPropertyList) );
						}
					}
				}
			}catch( Throwable thrown ) {
				// Any error, including one from a filter or instance builder, becomes
				// CIM_ERR_FAILED on the iterator and ends the enumeration.
				WBEMException we=new WBEMException(WBEMException.CIM_ERR_FAILED,
						thrown.toString(),null,thrown);
				mIter.setException(we);
				mIter.close();
			}
		}else {
			ret = false;
		}
		return ret;
	}
	
}
