package com.elbelio.smi.common;

import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.smi.cache.CacheLib;
import com.elbelio.smi.cache.RMIObjectCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;

/**
 * A Fibre Channel or iSCSI port of an array (RMIObjectCache.getPorts), cached under FCPort[] and the
 * port keys of CacheLib.
 */
public class FCPort extends AbstractBaseCommonObject {

    /**
     * OPEN: Fibre Channel ports, iSCSI: iSCSI ports.
     */
    public enum PortTypeRequested {
        OPEN, iSCSI, ALL
    }

    private static final long serialVersionUID = 1L;
    private static final Class<FCPort[]> clz = FCPort[].class;

    private static final ArrayReads.Reader<FCPort> READER = new ArrayReads.Reader<FCPort>() {
        @Override
        public List<FCPort> read(RMIObjectCache rmiObj) throws Exception {
            String serialNum = rmiObj.getSMISMappingContainer().getSerialNumber();
            List<FCPort> ret = new ArrayList<FCPort>();
            for (SanObject port : rmiObj.getPorts()) {
                ret.add(new FCPort(serialNum, port));
            }
            return ret;
        }
    };

    private static final ArrayReads.Keys<FCPort> KEYS = new ArrayReads.Keys<FCPort>() {
        @Override
        public void keys(FCPort port, Map<String, List<FCPort>> map) {
            CacheLib.addToMap(map, CacheLib.getPortString(port.port), port);
            CacheLib.addToMap(map, CacheLib.getPortCtrlIDString(port.controlID), port);
            if (null != port.portWWN) {
                CacheLib.addToMap(map, CacheLib.getPortWWNString(port.portWWN), port);
            }
        }
    };

    private final short port;
    private final String portWWN;
    private final short controlID;
    private final String displayName;
    private final boolean iSCSI;
    private final byte portKind;
    private final int portType;
    private final long speed;
    private final int restriction;

    private FCPort(String serialNum, SanObject obj) throws Exception {
        super(serialNum);
        port = (short) ArrayReads.num(obj, "Id");
        portWWN = ArrayReads.str(obj, "Wwn");
        controlID = (short) ArrayReads.num(obj, "CtrlId");
        displayName = ArrayReads.str(obj, "Name");
        iSCSI = "ISCSI".equals(ArrayReads.str(obj, "Type"));
        portKind = (byte) ArrayReads.num(obj, "Kind");
        portType = ArrayReads.num(obj, "PortType");
        speed = ArrayReads.lng(obj, "Speed");
        restriction = ArrayReads.num(obj, "Restriction");
    }

    public static void cache(RMIObjectMapping mapping) throws WBEMException {
        ArrayReads.cache(mapping, clz, READER, KEYS);
    }

    public static FCPort find(short port, PortTypeRequested type, RMIObjectCache rmiObj) throws WBEMException {
        return find(port, type, rmiObj, false);
    }

    /**
     * @param uncached true to ask the array, not the cache
     */
    public static FCPort find(short port, PortTypeRequested type, RMIObjectCache rmiObj, boolean uncached)
            throws WBEMException {
        if (uncached) {
            for (FCPort p : ArrayReads.read(rmiObj, READER)) {
                if (p.port == port && p.isRequestedType(type)) {
                    return p;
                }
            }
            return null;
        }
        return ArrayReads.first(ArrayReads.get(rmiObj, clz, CacheLib.getPortString(port), READER,
                p -> p.port == port && p.isRequestedType(type)));
    }

    /**
     * @param id the port number, or the port's WWN
     */
    public static FCPort find(String id, PortTypeRequested type, RMIObjectCache rmiObj) throws WBEMException {
        try {
            return find(Short.parseShort(id), type, rmiObj);
        } catch (NumberFormatException nfe) {
            return ArrayReads.first(ArrayReads.get(rmiObj, clz, CacheLib.getPortWWNString(id), READER,
                    p -> id.equalsIgnoreCase(p.portWWN) && p.isRequestedType(type)));
        }
    }

    /**
     * @param isObjectPath, propertiesWanted what the caller will make of the ports (all of a port is
     *            read either way)
     * @param expWWN, expCtrlID the WWN and control ID wanted (the ID, or the system name
     *            "model.serial.controlID" ending in it), null for any
     */
    public static void getFCPorts(RMIObjectCache rmiObj, IteratorCallback<FCPort> callback, boolean isObjectPath,
            boolean propertiesWanted, String expWWN, String expCtrlID) throws WBEMException {
        getFCPorts(rmiObj, callback, isObjectPath, propertiesWanted, expWWN, expCtrlID, null);
    }

    /**
     * @param expPort the port wanted, null for any
     */
    public static void getFCPorts(RMIObjectCache rmiObj, IteratorCallback<FCPort> callback, boolean isObjectPath,
            boolean propertiesWanted, String expWWN, String expCtrlID, Short expPort) throws WBEMException {
        FCPort[] ports;
        try {
            ports = ArrayReads.get(rmiObj, clz, null, READER, p -> (null == expWWN || expWWN.equalsIgnoreCase(p.portWWN))
                    && (null == expCtrlID || ProviderLibs.getEndString(expCtrlID).equals(String.valueOf(p.controlID)))
                    && (null == expPort || expPort == p.port));
        } catch (WBEMException we) {
            callback.exceptionOccurred(we);
            throw we;
        }
        callback.returnItems(ports);
    }

    /**
     * @return the control ID of the port, -1 when the device has no such port
     */
    public static short getCtrlID(short port, String serialNum) throws WBEMException {
        FCPort p = find(port, PortTypeRequested.ALL, RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject());
        return null == p ? -1 : p.controlID;
    }

    /**
     * @param displayName the port's name, e.g. 1A
     * @return the control ID of the port, -1 when the device has no such port or its ports cannot be
     *         read
     */
    public static short getCtrlID(String displayName, String serialNum) {
        try {
            for (FCPort p : ArrayReads.get(RMIObjectMapping.getRMIObjectMapping(serialNum).getRMIObject(), clz, null,
                    READER, p -> displayName.equals(p.displayName))) {
                return p.controlID;
            }
        } catch (WBEMException we) {
            cacheLogger.log(Level.SEVERE, "Unable to read the ports of " + serialNum, we);
        }
        return -1;
    }

    public boolean isRequestedType(PortTypeRequested type) {
        return PortTypeRequested.ALL == type || (PortTypeRequested.iSCSI == type) == iSCSI;
    }

    public short getPort() {
        return port;
    }

    public String getPortWWN() {
        return portWWN;
    }

    public short getControlID() {
        return controlID;
    }

    public String getStrPortDisplayName() {
        return displayName;
    }

    /**
     * @return the array's port kind (e.g. 7 and 8 for Fibre Channel over Ethernet and iSCSI)
     */
    public Byte getPortkind() {
        return portKind;
    }

    public byte getByPortKindNo() {
        return portKind;
    }

    public UnsignedInteger16 getPortRole() throws WBEMException {
        return RMIObjectMapping.getRMIObjectMapping(getSerialNumber()).getPortRole(portKind);
    }

    /**
     * @return the CIM PortType of the port
     */
    public UnsignedInteger16 getPortType() {
        return new UnsignedInteger16(portType);
    }

    /**
     * @return 1 (Other) for an iSCSI port, null for others
     */
    public String getOtherPortType() {
        return iSCSI ? "iSCSI" : null;
    }

    /**
     * @return the speed in bits per second
     */
    public UnsignedInteger64 getPortSpeed() {
        return new UnsignedInteger64(String.valueOf(speed));
    }

    public UnsignedInteger64 getByDKCChannelSpeedAsUInt64() {
        return getPortSpeed();
    }

    public UnsignedInteger16 getPortRestriction() {
        return new UnsignedInteger16(restriction);
    }

    /**
     * @return the ElementType of the port's name (a port: 1 of SetResourceNameHelper)
     */
    public UnsignedInteger16 getElementType() {
        return ProviderConstants.UINT16_ONE;
    }

    /**
     * @return the network conditions of an iSCSI port, null for a Fibre Channel port
     */
    public ISCSIreadPortNetworkConditions getISCSIInfo() throws WBEMException {
        return iSCSI ? ISCSIreadPortNetworkConditions.find(RMIObjectMapping.getRMIObjectMapping(getSerialNumber())
                .getRMIObject(), port) : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        FCPort o = (FCPort) obj;
        return port == o.port && controlID == o.controlID && iSCSI == o.iSCSI && portKind == o.portKind
                && portType == o.portType && speed == o.speed && restriction == o.restriction
                && Objects.equals(portWWN, o.portWWN) && Objects.equals(displayName, o.displayName);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + port;
    }

    @Override
    public String toString() {
        return "FCPort [port=" + port + ", name=" + displayName + ", wwn=" + portWWN + ", iSCSI=" + iSCSI + "]";
    }
}
