/*
 * Reads the network conditions of iSCSI ports (MAC, linked MTU, and IPv6 link-local, global and
 * gateway addresses with their status codes) for storage devices and hands each result to an
 * IteratorCallback. find wraps one port ID in a list and enters getISCSIPortNetworkConditions.
 * When the RMIObjectCache is null, that method repeats itself for every mapped device. For one
 * device it serves ports from a cached array when the cache holds one; otherwise getUnCached sends
 * a key-value request and builds one object per response entry. Each per-device pass ends with
 * callback.done(), so a caller on the all-devices path sees done() once per mapping.
 */
package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.smi.cache.HitachiCacheInterface;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.cache.comparator.ISCSIPortConditionsComparator;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.wbem.WBEMException;

/**
 * Ordering through compareTo uses only the port id, while equals and hashCode also cover the
 * superclass state and every network field except macAddressStr.
 */
public class ISCSIreadPortNetworkConditions extends AbstractBaseCommonObject  implements Comparable<ISCSIreadPortNetworkConditions> {
    private static final long serialVersionUID = 1L;

    /**
     * getStatus switches on these same numbers to map raw response codes to constants.
     */
    public static enum StatusCode { Acquiring(1), Preferred(2), Invalid(3), Duplicated(4);
	int value;
	StatusCode(int value) {
	    this.value = value;
	}

	int getValue() {
	    return this.value;
	}
    }
    /**
     * Class token under which the Hitachi cache interface stores the per-device array of these
     * objects.
     */
    private static final Class<ISCSIreadPortNetworkConditions[]> portArrayClass=
	ISCSIreadPortNetworkConditions[].class;

    int id;
    /**
     * One int per MAC byte; only the low 8 bits are used when the hex string is built.
     */
    int[] macAddress;
    int LinkedMtu;
    int[] linkLocalAddress;
    StatusCode localStatus;
    int[] globalAddress;
    StatusCode globalStatus;
    int[] gatewayAddress;
    StatusCode gatewayStatus;
    /**
     * Uppercase hex form of macAddress, computed once in the parsing constructor and shared by the
     * copy constructor.
     */
    private String macAddressStr;

    /**
     * The singleton list restricts matching to portID; what comes back when no port matches is up
     * to FindMethodCallbackHandler.
     */
    static ISCSIreadPortNetworkConditions find(RMIObjectCache rmiObj, short portID) throws WBEMException {
	FindMethodCallbackHandler<ISCSIreadPortNetworkConditions> callback = new FindMethodCallbackHandler<ISCSIreadPortNetworkConditions>();
	List<Short> portIDs = Arrays.asList(new Short[] { portID });
	getISCSIPortNetworkConditions(rmiObj, callback,portIDs);
	return callback.getReturnValue();
    }

    /**
     * Finds the iSCSI ports by listing the device's FC ports and keeping those of the iSCSI type.
     * It stops early once the model's maximum iSCSI port count is reached.
     */
    private static List<Short> findISCSIPorts(RMIObjectCache rmiObj) throws WBEMException {
	providerLogger.log(Level.SEVERE,
		"ISCSIreadPortNetworkConditions needs to determine which ports are iSCSI, this is a performance issue");
	 List<Short> ret = new ArrayList<Short>();

	ClosableAddableIteratorCB<FCPort> callback = new ClosableAddableIteratorCB<FCPort>();
	// FC ports are fetched on a background thread and consumed through the iterator below
	Runnable task = new Runnable() {
	    public void run() {
		// Every failure, WBEMException or not, goes to the callback as a WBEMException, so the
		// consuming loop below can raise it instead of receiving it on this thread.
		try {
		    FCPort.getFCPorts(rmiObj, callback, false, true, null, null);
		} catch (WBEMException e) {
		    callback.exceptionOccurred(e);
		} catch (Throwable t) {
		    WBEMException e = new WBEMException(
			    WBEMException.CIM_ERR_FAILED, t.toString(),
			    null, t);
		    callback.exceptionOccurred(e);
		}
	    }
	};
	Thread t = new Thread(task);
	// Daemon so that an unfinished fetch cannot keep the JVM alive.
	t.setDaemon(true);
	t.setName("iSCSIreadPort getting FCPorts");
	t.start();
	try {
	    CloseableAddableIterator<FCPort> iter = callback
		    .getWrappedCloseableAddableIter();

	    while (iter.hasNext()) {
		FCPort fcPort=iter.next();
		if(fcPort.isRequestedType(FCPort.PortTypeRequested.iSCSI)) {
		    ret.add((short)fcPort.getPort());
		    // Example: with a maximum of 2, the second iSCSI port found calls iter.done(), which
		    // tells the producer to stop, and the loop ends. With a maximum of 0 the size is never
		    // equal to it after an add, so the whole list is scanned.
		    int max = rmiObj.getSMIModelInfo().getMaxISCSIPort();
		    if(ret.size() == max) {
			iter.done();
			break;
		    }
		}
	    }
	} catch (Throwable failure) {
	    // Walks the cause chain and rethrows the first WBEMException that still has a cause. A
	    // chain without one, including a WBEMException as the last link, is wrapped as
	    // CIM_ERR_FAILED with the deepest cause.
	    Throwable root=failure;
	    while(null != root.getCause()) {
		if(root instanceof WBEMException) {
		    throw (WBEMException)root;
		}
		root=root.getCause();
	    }
	    throw new WBEMException(WBEMException.CIM_ERR_FAILED,
		    "Unexpected: "+root.toString(),
		    null, root);
	}
	return ret;
    }

    /**
     * All-devices form: each mapping's cache object gets its own pass. Null mappings are logged
     * and skipped.
     */
    private static void getISCSIPortNetworkConditions(
	    IteratorCallback<ISCSIreadPortNetworkConditions> callback,List<Short> portIDs)
    throws WBEMException {
	Collection<RMIObjectMapping> mappings=RMIObjectMapping.getAllRMIObjectMappings();

	for (RMIObjectMapping mapObj : mappings) {
	    if(null != mapObj) {
		getISCSIPortNetworkConditions(mapObj.getRMIObject(), callback,portIDs);
	    } else {
		providerLogger.severe("One of the objects returned from getAllMappings is null");
	    }
	}
    }

    private static void getISCSIPortNetworkConditions(RMIObjectCache rmiObj,
	    IteratorCallback<ISCSIreadPortNetworkConditions> callback,List<Short> portIDs)
    throws WBEMException {
	// A null cache object means no single device was named, so the search covers every mapped
	// device.
	if(null == rmiObj) {
	    getISCSIPortNetworkConditions(callback,portIDs);
	    return;
	}
	HitachiCacheInterface cache = rmiObj.smisGetHitachiCacheIF();

	// Cached path: a cached but null array returns no items but still reaches callback.done().
	if (cache.isCached(portArrayClass)) {
	    ISCSIreadPortNetworkConditions[] ports = cache
		    .getCachedObject(portArrayClass);
	    if (null != ports) {
		ISCSIPortConditionsComparator<ISCSIreadPortNetworkConditions> comparator;
		// A null or empty ID list selects the no-argument comparator; otherwise only the listed
		// IDs can match.
		if (null != portIDs && 0!=portIDs.size()) {
		    comparator = new ISCSIPortConditionsComparator<ISCSIreadPortNetworkConditions>(
			    portIDs);
		} else {
		    comparator = new ISCSIPortConditionsComparator<ISCSIreadPortNetworkConditions>();
		}
		for (ISCSIreadPortNetworkConditions port : ports) {
		    // Ports that ResourceRestriction rejects are dropped without a log line; usable ports
		    // that fail the comparator are logged at FINE.
		    if(ResourceRestriction.isPortUsable(port.getSerialNumber(),(short)port.getId())) {
			if (comparator.isMatch(port)) {
			    callback.returnItem(port);
			} else {
			    providerLogger.log(Level.FINE, "Skipping unmanaged port {0}", port.getId());
			}
		    }
		}
	    }
	    callback.done();
	} else {
	    getUnCached( rmiObj, callback,portIDs);
	}
    }

    /**
     * Uncached path: builds one remote request naming every wanted port, then turns the response
     * entries into objects and filters them.
     */
    private static void getUnCached(RMIObjectCache rmiObj,
	    IteratorCallback<ISCSIreadPortNetworkConditions> callback,List<Short> portIDs)
    throws WBEMException {
	List<Short> portIDs2Find;
	// No IDs given means every iSCSI port, which must first be found through the slower FC port
	// scan.
	if(null == portIDs|| portIDs.isEmpty()) {
	    portIDs2Find=findISCSIPorts(rmiObj);
	} else {
	    portIDs2Find=portIDs;
	}
	String serialNumber = rmiObj.getSMISMappingContainer()
		.getSerialNumber();
	try {
	    cacheLogger.log(Level.INFO,"Entered getUncached PortNetworkConditions looking for  ports {0}, on device {1}",new Object[] {portIDs,serialNumber});
	    SanRemote sanRemote = rmiObj.keyValueAPI_GetSanRemote();

	    SanData generalParameter = rmiObj
		    .keyValueAPI_GetStorageInfoParam(sanRemote, "127.0.0.1");
	    rmiObj.addAccountInfo(generalParameter);

	    SanRequest request = sanRemote.newRequest(generalParameter,
		    "iSCSIreadPortNetworkConditions");
	    cacheLogger.log(Level.INFO,"Invoking {0}", "iSCSIreadPortNetworkConditions");
	    // The request carries an "iScsiPorts" list with one object holding an "Id" per wanted
	    // port, and the response is read back from a list of the same name.
	    SanList ports = request.newList("iScsiPorts");
	    for(Short portID : portIDs2Find) {
		SanObject id = ports.addObj();
		id.putInt("Id",portID.intValue());
	    }

	    SanResponse responseData = rmiObj.keyValueAPI_Invoke(
		    "iSCSIreadPortNetworkConditions", sanRemote,
		    generalParameter, request, true);
	    ports = responseData.getList("iScsiPorts");
	    cacheLogger.log(Level.INFO, "Found {0} ports", ports.size());
	    // Built from portIDs2Find, so response entries for ports that were not asked for are not
	    // returned.
	    ISCSIPortConditionsComparator<ISCSIreadPortNetworkConditions> comparator=new ISCSIPortConditionsComparator<ISCSIreadPortNetworkConditions>(portIDs2Find);
	    Iterator<SanObject> iter=ports.iterator();
	    while(iter.hasNext()) {
		ISCSIreadPortNetworkConditions iSCSIPort=new ISCSIreadPortNetworkConditions(serialNumber,iter.next());
		if(comparator.isMatch(iSCSIPort)) {
		    callback.returnItem(iSCSIPort);
		}
	    }
	} catch (WBEMException we) {
	    throw we;
	} catch (Throwable t) {
	    Throwable temp=t;
	    while(null != temp.getCause()) {
		temp=temp.getCause();
	    }
	    throw new WBEMException(WBEMException.CIM_ERR_FAILED,t.toString()+" getting iSCSI ports",
		    null, temp);
	} finally {
	    if (null != callback) {
		callback.done();
	    }
	    cacheLogger.log(Level.INFO, "leaving getUncached network conditions for {0}",
		    serialNumber);
	}
    }

    /**
     * Arrays are duplicated with Arrays.copyOf, so editing the copy's arrays leaves the source
     * unchanged. Every array in the source must be non-null, because Arrays.copyOf rejects null.
     */
    public ISCSIreadPortNetworkConditions(
	    ISCSIreadPortNetworkConditions toBeCopied) {
	super(toBeCopied.getSerialNumber());
	copy(toBeCopied);
    }

    /**
     * Parses one response entry, reading nested objects for the MTU and the three IPv6 addresses.
     * A SanDataException from any read becomes a CIM_ERR_FAILED WBEMException.
     */
    private ISCSIreadPortNetworkConditions(String serialNumber,SanObject port) throws WBEMException {
	super(serialNumber);
	try {
	    this.id=port.getInt("Id");
	    this.macAddress=port.getIntArray("MacAddress");
	    StringBuilder result=new StringBuilder();
	    // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, which
	    // zero-pads. Example: 10 → 0x10a → "10a" → "0a" → "0A".
	    for( int element : this.macAddress ) {
		result=result.append(
			Integer.toString(((element & 0xFF) + 0x100), 16).substring(1).toUpperCase()
		);
	    }
	    this.macAddressStr=result.toString();
	    result = null;

	    this.LinkedMtu=port.getObj("EthernetMtuSize").getInt("LinkedMtu");

	    SanObject ipV6 = port.getObj("Ipv6");
	    SanObject tObj=ipV6.getObj("LinkLocalAddress");
	    this.linkLocalAddress=tObj.getIntArray("AutoAddress");
	    this.localStatus=getStatus(tObj.getInt("StatusCode"));

	    tObj=ipV6.getObj("GlobalAddress");
	    this.globalAddress=tObj.getIntArray("AutoAddress");
	    this.globalStatus=getStatus(tObj.getInt("StatusCode"));

	    tObj=ipV6.getObj("DefaultGateway");
	    this.gatewayAddress=tObj.getIntArray("CurrentAddress");
	    this.gatewayStatus=getStatus(tObj.getInt("StatusCode"));

	} catch (SanDataException sde) {
	    throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting data from iSCSI ports",
		    null, sde);
	}
    }

    /**
     * Explicit comparisons rather than subtraction, so extreme ids cannot overflow. Example: id 5
     * against 9 gives -1.
     */
    public int compareTo(ISCSIreadPortNetworkConditions o) {
	int otherID = o.getId();

	return (this.id == otherID) ? 0
		: (this.id < otherID) ? -1 : 1;
    }

    private void copy(ISCSIreadPortNetworkConditions toBeCopied) {
	this.id = toBeCopied.getId();
	this.macAddress = Arrays.copyOf(toBeCopied.macAddress,
		toBeCopied.macAddress.length);
	this.macAddressStr=toBeCopied.macAddressStr;
	this.LinkedMtu = toBeCopied.LinkedMtu;
	this.linkLocalAddress = Arrays.copyOf(toBeCopied.linkLocalAddress,
		toBeCopied.linkLocalAddress.length);
	this.localStatus = toBeCopied.localStatus;
	this.globalAddress = Arrays.copyOf(toBeCopied.globalAddress,
		toBeCopied.globalAddress.length);
	this.globalStatus = toBeCopied.globalStatus;
	this.gatewayAddress = Arrays.copyOf(toBeCopied.gatewayAddress,
		toBeCopied.gatewayAddress.length);
	this.gatewayStatus = toBeCopied.gatewayStatus;
    }

    /**
     * Address arrays are compared by content. The enum statuses are compared by identity, which is
     * exact for enum constants. macAddressStr is left out because it is derived from macAddress.
     */
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (!super.equals(obj))
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	ISCSIreadPortNetworkConditions other = (ISCSIreadPortNetworkConditions) obj;
	if (this.LinkedMtu != other.LinkedMtu)
	    return false;
	if (!Arrays.equals(this.gatewayAddress, other.gatewayAddress))
	    return false;
	if (this.gatewayStatus != other.gatewayStatus)
	    return false;
	if (!Arrays.equals(this.globalAddress, other.globalAddress))
	    return false;
	if (this.globalStatus != other.globalStatus)
	    return false;
	if (this.id != other.id)
	    return false;
	if (!Arrays.equals(this.linkLocalAddress, other.linkLocalAddress))
	    return false;
	if (this.localStatus != other.localStatus)
	    return false;
	if (!Arrays.equals(this.macAddress, other.macAddress))
	    return false;
	return true;
    }

    /**
     * The getters hand out the internal arrays themselves, so a caller that writes to them changes
     * this object.
     */
    public int[] getGatewayAddress() {
	return gatewayAddress;
    }

    public StatusCode getGatewayStatus() {
	return gatewayStatus;
    }

    public int[] getGlobalAddress() {
	return globalAddress;
    }

    public StatusCode getGlobalStatus() {
	return globalStatus;
    }

    public int getId() {
	return id;
    }

    public int getLinkedMtu() {
	return LinkedMtu;
    }

    public int[] getLinkLocalAddress() {
	return linkLocalAddress;
    }

    public StatusCode getLinkLocalStatus() {
	return localStatus;
    }

    public int[] getMacAddress() {
	return macAddress;
    }

    public String getMacAddressAsString() {
	return this.macAddressStr;
    }

    /**
     * Unknown codes are logged at SEVERE and mapped to Invalid. For example, 7 becomes Invalid, so
     * after parsing it cannot be told apart from a real 3.
     */
    private StatusCode getStatus(int value) {
	StatusCode status;
	switch (value) {

	case 1:
	    status=StatusCode.Acquiring;
	    break;
	case 2:
	    status=StatusCode.Preferred;
	    break;
	case 3:
	    status=StatusCode.Invalid;
	    break;
	case 4:
	    status=StatusCode.Duplicated;
	    break;
	default:
	    cacheLogger.log(Level.SEVERE, "{0} is not a valid status code", value);
	    status= StatusCode.Invalid;
	}
	return status;
    }


    /**
     * Uses the same fields as equals, so equal objects always hash equally.
     */
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = super.hashCode();
	result = prime * result + LinkedMtu;
	result = prime * result + Arrays.hashCode(gatewayAddress);
	result = prime * result
		+ ((gatewayStatus == null) ? 0 : gatewayStatus.hashCode());
	result = prime * result + Arrays.hashCode(globalAddress);
	result = prime * result
		+ ((globalStatus == null) ? 0 : globalStatus.hashCode());
	result = prime * result + id;
	result = prime * result + Arrays.hashCode(linkLocalAddress);
	result = prime * result
		+ ((localStatus == null) ? 0 : localStatus.hashCode());
	result = prime * result + Arrays.hashCode(macAddress);
	return result;
    }

    /**
     * Null arrays and statuses are left out entirely, while macAddressStr is always printed, even
     * as "null".
     */
    @Override
    public String toString() {
	StringBuilder builder = new StringBuilder();
	builder.append("ISCSIreadPortNetworkConditions [id=");
	builder.append(id);
	builder.append(", macAddressStr=");
	builder.append(macAddressStr);
	builder.append(", ");
	if (macAddress != null) {
	    builder.append("macAddress=");
	    builder.append(Arrays.toString(macAddress));
	    builder.append(", ");
	}
	builder.append("LinkedMtu=");
	builder.append(LinkedMtu);
	builder.append(", ");
	if (linkLocalAddress != null) {
	    builder.append("linkLocalAddress=");
	    builder.append(Arrays.toString(linkLocalAddress));
	    builder.append(", ");
	}
	if (localStatus != null) {
	    builder.append("localStatus=");
	    builder.append(localStatus);
	    builder.append(", ");
	}
	if (globalAddress != null) {
	    builder.append("globalAddress=");
	    builder.append(Arrays.toString(globalAddress));
	    builder.append(", ");
	}
	if (globalStatus != null) {
	    builder.append("globalStatus=");
	    builder.append(globalStatus);
	    builder.append(", ");
	}
	if (gatewayAddress != null) {
	    builder.append("gatewayAddress=");
	    builder.append(Arrays.toString(gatewayAddress));
	    builder.append(", ");
	}
	if (gatewayStatus != null) {
	    builder.append("gatewayStatus=");
	    builder.append(gatewayStatus);
	}
	builder.append("]");
	return builder.toString();
    }


}
