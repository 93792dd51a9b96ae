/*
 * Gathers provider-wide constants: logger names, directory helpers, device limits, method return
 * codes, shared CIM unsigned integer values, property, class and model name strings, and two
 * enums. OP_STATUS_INDEX maps operational status numbers 0 to 20 to display text, and each
 * getOpStatusDescription overload funnels into the int version, which range-checks before scanning
 * the enum. The directory helpers all start from getBaseDir, which returns a new StringBuilder
 * that each caller extends with one folder name and a trailing separator. The private constructor
 * keeps the class from being instantiated.
 */
package com.elbelio.smi.common;

import java.io.File;
import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.cim.UnsignedInteger8;

/**
 * Final class used for common Provider declarations.
 * Cannot be instantiated (constructor is privatized).
 */
//************************************************************************
public final class ProviderConstants
{
    /**
     * Logger name to use for logging alert/indication information
     */
    public static final String alertLoggerName = "com.elbelio.smis.logger.alert";

    /**
     * Logger name to use for logging the information cached information
     */
    public static final String cacheLoggerName = "com.elbelio.smis.logger.cache";

    /**
     * Logger name to use for logging provider information
     */
    public static final String ProviderLoggerName = "com.elbelio.smis.logger.provider";


    /**
     * OPEN
     */
    public static final String OPEN                             = "OPEN";
    /**
     * OPEN_V is a full literal rather than OPEN plus a suffix, so editing OPEN does not change it,
     * and OPEN_V_EMULATION_VALUE is a separate number with no tie to either string in this class.
     */
    public static final String OPEN_V                           = "OPEN-V";
    public static final int OPEN_V_EMULATION_VALUE              = 625;
    /**
     * Holds the same text as AUTOMATIC further down; the two are separate constants, so editing
     * one leaves the other as it was.
     */
    public static final String SERVICE_STARTMODE_AUTOMATIC      = "Automatic";
    /**
     * The name of the property holding the provider's property directory
     */
    public static final String BIN_DIRECTORY                    = "com.wbemsolutions.jserver.propdir";

    /**
     * The configuration directory name
     */
    private static final String CONFIG_DIR_NAME                 = "conf";

    /**
     * The dat directory name
     */
    private static final String DAT_DIR_NAME                    = "dat";

    /**
     * The maximum number of CUs (Control Units) per LDKC
     */
    public static final short MAX_CU_PER_LDKC                   = (short)256;

    /**
     * Constant for a max number of HG (Host Groups) per Port
     */
    public static final short MAX_HOSTGROUPS_PER_PORT           = (short)255;

    /**
     * Constant for the number of max WWNs per Host Group
     */
    public static final short MAX_WWNS_PER_HOSTGROUP            = (short)255;

    /**
     * The maximum number of LDEVS per CU
     */
    public static final short MAX_LDEV_PER_CU                   = (short)256;

    /**
     * The maximum number of ports
     */
    public static final short MAX_PORTS                         = (short)256;

    /**
     * The maximum number of LUNS (Logical Unit Numbers) per Host Group
     */
    public static final short MAX_LUNS_PER_HOSTGROUP            = (short)2048;

    /**
     * Method return values
     */
    public static final int MRV_AUTHORIZATION_ERROR                   = 16003;
    /**
     * Return codes are listed by name, not by value, and some values repeat:
     * MRV_INVALID_PERMISSION and MRV_TARGET_INITIATOR_COMBO_NOT_EXPOSED are both 4100, and all
     * three MRV_UNSUPPORTED_ codes are 16000. A caller cannot tell those apart from the number
     * alone, and a switch cannot list two of them as separate cases.
     */
    public static final int MRV_FAILED                                = 4;
    public static final int MRV_INVALID_INITIATOR_PORT_ID             = 4098;
    public static final int MRV_INVALID_LU_ID                         = 4097;
    public static final int MRV_INVALID_PARAMETER                     = 5;
    public static final int MRV_INVALID_TARGET_PORT_ID                = 4099;
    public static final int MRV_INVALID_PERMISSION                    = 4100;
    public static final int MRV_JOB_STARTED                           = 4096;
    public static final int MRV_MAX_MAP_COUNT_EXCEEDED                = 4103;
    public static final int MRV_NOT_SUPPORTED                         = 1;
    public static final int MRV_NULL_NOT_SUPPORTED                    = 16004;
    public static final int MRV_REQ_LUN_IN_USE                        = 4102;
    public static final int MRV_SUCCESS                               = 0;
    public static final int MRV_TARGET_INITIATOR_COMBO_ALREADY_EXPOSED = 4101;
    public static final int MRV_TARGET_INITIATOR_COMBO_NOT_EXPOSED    = 4100;
    public static final int MRV_TIMEOUR                               = 3;
    public static final int MRV_UNSPECIFIED_ERROR                     = 2;
    public static final int MRV_UNSUPPORTED_PRIVILEGE                 = 16000;
    public static final int MRV_UNSUPPORTED_SUBJECT                   = 16000;
    public static final int MRV_UNSUPPORTED_TARGET                    = 16000;

    /**
     * 8 bit unsigned value
     */
    public static final UnsignedInteger8 UINT8_100        = new UnsignedInteger8((short)100);

    /**
     * 16 bit unsigned value
     */
    public static final UnsignedInteger16 UINT16_32768        = new UnsignedInteger16(32768);

    /**
     * Built from an int, so 32768 and 32769 can be held even though both exceed the Java short
     * range; UnsignedInteger16 covers 0 to 65535.
     */
    public static final UnsignedInteger16 UINT16_32769        = new UnsignedInteger16(32769);

    public static final UnsignedInteger16 UINT16_EIGHT        = new UnsignedInteger16(8);

    public static final UnsignedInteger16 UINT16_FIVE         = new UnsignedInteger16(5);

    public static final UnsignedInteger16 UINT16_FOUR         = new UnsignedInteger16(4);

    public static final UnsignedInteger16 UINT16_NINE         = new UnsignedInteger16(9);

    public static final UnsignedInteger16 UINT16_ONE          = new UnsignedInteger16(1);

    public static final UnsignedInteger16 UINT16_SEVEN        = new UnsignedInteger16(7);

    public static final UnsignedInteger16 UINT16_SIX          = new UnsignedInteger16(6);

    public static final UnsignedInteger16 UINT16_TEN          = new UnsignedInteger16(10);

    public static final UnsignedInteger16 UINT16_THREE        = new UnsignedInteger16(3);

    public static final UnsignedInteger16 UINT16_ELEVEN       = new UnsignedInteger16(11);
    
    public static final UnsignedInteger16 UINT16_TWELVE       = new UnsignedInteger16(12);    

    public static final UnsignedInteger16 UINT16_TWO          = new UnsignedInteger16(2);

    /**
     * ZED names the zero value in each width: UINT16_ZED, UINT32_ZED and UINT64_ZED.
     */
    public static final UnsignedInteger16 UINT16_ZED          = new UnsignedInteger16(0);

    /**
     * 32 bit unsigned value
     */
    public static final UnsignedInteger32 UINT32_4097         = new UnsignedInteger32((long)4097);

    /**
     * UnsignedInteger32 is built from a long, hence the cast on each literal.
     */
    public static final UnsignedInteger32 UINT32_4096         = new UnsignedInteger32((long)4096);

    public static final UnsignedInteger32 UINT32_100          = new UnsignedInteger32((long)100);

    public static final UnsignedInteger32 UINT32_SIX          = new UnsignedInteger32((long)6);

    public static final UnsignedInteger32 UINT32_FIVE         = new UnsignedInteger32((long)5);

    public static final UnsignedInteger32 UINT32_FOUR         = new UnsignedInteger32((long)4);

    public static final UnsignedInteger32 UINT32_ONE          = new UnsignedInteger32((long)1);

    public static final UnsignedInteger32 UINT32_TWO          = new UnsignedInteger32((long)2);

    public static final UnsignedInteger32 UINT32_THREE        = new UnsignedInteger32((long)3);

    public static final UnsignedInteger32 UINT32_ZED          = new UnsignedInteger32((long)0);

    /**
     * 64 bit unsigned values
     */
    public static final UnsignedInteger64 UINT64_ZED          = new UnsignedInteger64(BigInteger.ZERO);

    /**
     * Built from the decimal string "1", giving the same value as the BigInteger form its
     * neighbours use.
     */
    public static final UnsignedInteger64 UINT64_ONE          = new UnsignedInteger64("1");

    public static final UnsignedInteger64 UINT64_512          = new UnsignedInteger64(BigInteger.valueOf(512));



    /**
     * Seven entries in the order listed, reusing the UINT16 instances above; those fields come
     * earlier in the class, and static fields initialise in textual order, so none of them is null
     * here.
     */
    public static UnsignedInteger16[] BLOCKSTATISTICS_SUPPORTED         =
    {UINT16_TWO, UINT16_SIX, UINT16_SEVEN, UINT16_EIGHT, UINT16_NINE, UINT16_32768, UINT16_32769};


    public static final String RAID_STRING                        = "RAID";

    /**
     * Hitachi key word
     */
    public static final String HITACHI                          = "HITACHI";

    /**
     * SCHEMANAME is the brand string followed by an underscore; CCN_SMISERVER appends
     * "SMIServerProfile" to it, and CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENT joins the
     * same two parts itself.
     */
    public static final String SCHEMANAME          = HITACHI + "_";


    /**
     * Loopback address held as a literal IPv4 string.
     */
    public static final String LOCALHOST                        = "127.0.0.1";


    /**
     * String used to construct the ClassName for CIM element
     */

    public static final String CCN_SMISERVER                            = SCHEMANAME + "SMIServerProfile";


    public static final String CLIENT_TYPE                              = "ClientType";

    /**
     * Comma-and-space separator for joining values into one string.
     */
    public static final String commaSpace                               = ", ";

    public static final String CPN_CLIENT_TYPES                         = "ClientTypes";



    public static final String CTR_ID                                   = "CtrID";

    public static final String CDEV_NUM                                 = "CDevNum";

    public static final String DISABLE                                  = "Disable";

    public static final String DOMAIN_ID                                = "DomainID";

    public static final String ENABLE                                   = "Enable";

    public static final String EXCLUDED                                 = "Excluded";


    public static final String FB4                                      = "fb4";


    public static final String HOST_MODE                                = "HostMode";

    public static final String HOSTWWN                                  = "HostWWN";

    /**
     * ID_SEPERATOR_AS_CHAR is taken from the first character of this string, so changing the
     * string changes the char with it; only that first character is used.
     */
    public static final String ID_SEPERATOR                             = ".";

    public static final char ID_SEPERATOR_AS_CHAR                       = ID_SEPERATOR.charAt(0);

    public static final String IMPORTED                                 = "Imported";

    public static final String INCLUDED                                 = "Included";




    public static final String PDEV                                      = "pdev";

    public static final String PG                                        = "pg";


    /**
     * Property name for the element type
     */
    public static final String PN_ELEMENT_TYPE                           = "ElementType";


    /**
     * PN_PRIMORDIAL and PN_IMPORTED_PRIMORDIAL differ only by an "Imported" prefix that matches
     * IMPORTED as text, though neither is built from it.
     */
    public static final String PN_PRIMORDIAL                            = "Primordial";

    public static final String PN_IMPORTED_PRIMORDIAL                            = "ImportedPrimordial";

    public static final String PORT_ID                                  = "PortID";

    /**
     * Product Name brand string
     */
    public static final String PRODUCTNAME_HITACHI                        = "HITACHI SMI-S Provider";
    public static final String PRODUCTNAME_HP                        = "SVP CLI/SMI-S";

    /**
     * Bare file names with no directory; getConfigDirectory returns a path ending in a separator,
     * so appending one of these names to it forms a full file path.
     */
    public static final String PROVIDER_PROPERTIES                      = "provider.properties";

    public static final String CAG_PROPERTIES                           = "cagProperties.xml";


    /**
     * R50 to R504 hold digits only while R500 has an "R" prefix, so R500 is not the same string as
     * R50 plus "0" and each must be used exactly as declared.
     */
    public static final String R50                                      = "50";
    public static final String R502                                     = "502";
    public static final String R503                                     = "503";
    public static final String R504                                     = "504";
    public static final String R500                                     = "R500";


    public static final String RDEV_NUM                                 = "RDevNum";

    public static final String CHASSIS_LOCATION                         = "ChassisLocation";

    /**
     * Held as the text form of a CIM datetime interval; nothing in this class parses or checks it.
     */
    public final static String SAMPLEINTERVAL                           = "00000000000500.000000:000";



    public static final String STORAGE_SETTING                          = "StorageSetting";

    /**
     * Each constant stores its number in mVal, and the numbers follow declaration order from 0 to
     * 20. getOpStatusDescription relies on this by using values().length, which is 21, as its
     * upper bound, so a constant added out of sequence or with a gap would fall outside that
     * check.
     */
    public static enum OP_STATUS_INDEX {
        UNKNOWN             (0), /* Unknown */
        OTHER               (1), /* Other */
        OK                  (2), /* OK */
        DEGRADED            (3), /* Degraded */
        STRESSED            (4), /* Stressed */
        PredictiveFailure   (5), /* Predictive Failure */
        Error               (6), /* Error */
        NonRecoverableError (7), /* Non-Recoverable Error */
        Starting            (8), /* Starting */
        Stopping            (9), /* Stopping */
        Stopped             (10), /* Stopped */
        InService           (11), /* In Service */
        NoContact           (12), /* No Contact */
        LostCommunication   (13), /* Lost Communication */
        Aborted             (14), /* Aborted */
        Dormant             (15), /* Dormant */
        SupportingEntityinError (16),   /* Supporting Entity in Error */
        Completed           (17), /* Completed */
        PowerMode           (18), /* Power Mode*/
        DMTFReserved        (19), /* DMTF Reserved*/
        VendorReserved      (20); /* Vendor  Reserved*/

        /**
         * Backing value
         */
        private int mVal;

        /**
         * Private creator
         * @param val fixed ordinal value
         */
        private OP_STATUS_INDEX(int val)
        {
            // mVal is not final, but this constructor is the only place that assigns it.
            this.mVal = val;
        }

        /**
         * Returns a fixed String description of the status
         * @return the status description
         */
        public String toString()
        {
            // Overriding toString makes it differ from name(); e.g. PredictiveFailure prints
            // "Predictive Failure", UNKNOWN stays in capitals while OTHER prints "Other", and
            // valueOf accepts only the names, not this text.
            String ret;

            switch (this)
            {
                case UNKNOWN:
                    ret = "UNKNOWN";
                    break;
                case OTHER:
                    ret = "Other";
                    break;
                case OK:
                    ret = "OK";
                    break;
                case DEGRADED:
                    ret = "Degraded";
                    break;
                case STRESSED:
                    ret = "Stressed";
                    break;
                case PredictiveFailure:
                    ret = "Predictive Failure";
                    break;
                case Error:
                    ret = "Error";
                    break;
                case NonRecoverableError:
                    ret = "Non-Recoverable Error";
                    break;
                case Starting:
                    ret = "Starting";
                    break;
                case Stopping:
                    ret = "Stopping";
                    break;
                case Stopped:
                    ret = "Stopped";
                    break;
                case InService:
                    ret = "In Service";
                    break;
                case NoContact:
                    ret = "No Contact";
                    break;
                case LostCommunication:
                    ret = "Lost Communication";
                    break;
                case Aborted:
                    ret = "Aborted";
                    break;
                case Dormant:
                    ret = "Dormant";
                    break;
                case SupportingEntityinError:
                    ret = "Supporting Entity in Error";
                    break;
                case Completed:
                    ret = "Completed";
                    break;
                case PowerMode:
                    ret = "Power Mode";
                    break;
                case DMTFReserved:
                    ret = "DMTF Reserved";
                    break;
                case VendorReserved:
                    ret = "Vendor Reserved";
                    break;
                // Every constant has its own case, so default is reached only if a constant is
                // added without one.
                default:
                    ret = "UNKNOWN";
                    break;
            } /* End Switch */
            return ret;
        }

        /**
         * Returns the numeric code, the same value the int overload of getOpStatusDescription
         * accepts.
         */
        public int getStatusValue()
        {
            return mVal;
        }
    }

    /**
     * Same text as the string OP_STATUS_INDEX.UNKNOWN prints.
     */
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * PrimordialPoolIndicationThread passes this as the XML schema name when it builds object
     * paths.
     */
    public static final String XML_SCHEMA_NAME            = "http://schemas.elbelio.com/wbem/wsman/1/vsp";

    public static final String CPN_EXTENTDISCRIMINATOR             = "ExtentDiscriminator";





    /**
     * Message texts for argument-count errors in generateInstance and generateObjectPath.
     */
    public static String GENERATE_INSTANCE_ILLEGAL_ARGUMENT    = "The wrong number of arguments were passed to the generateInstance method";

    public static String GENERATE_OBJECTPATH_ILLEGAL_ARGUMENT   = "The wrong number of arguments were passed to the generateObjectPath method";


    /**
     * Private constructor so objects cannot be instantiated
     */
    private ProviderConstants()
    {
        /* Do Nothing */
    }

    /**
     * Same text as the string OP_STATUS_INDEX.OTHER prints.
     */
    public static final String OTHER = "Other";
    /**
     * Equals 1024 times 1024; e.g. 3 gigabytes gives 3145728 kilobytes. With int arithmetic the
     * product overflows from 2048 gigabytes upward, so widen to long first for large sizes.
     */
    public final static int KILOBYTES_PER_GIGABYTES = 1048576;

    public static final String SNIA_Allocated = "SNIA:Allocated";
    public static final String SNIA_Shadow = "SNIA:Shadow";
    public static final String SNIA_Spare = "SNIA:Spare";
    public static final String SNIA_Reserved = "SNIA:Reserved";

    /**
     * Joins the brand string with a colon, the same separator the SNIA_ labels use.
     */
    public static final String HITACHI_CacheMemory = HITACHI + ":CacheMemory";

    public static final String CCN_HITACHI_THINPROVISIONINGVOLUMECOMPOSITEEXTENT = HITACHI + "_" + "ThinProvisioningVolumeCompositeExtent";

    // Common names for the getSupportedSizeRange method.
    public static final String CMN_GETSUPPORTEDSIZERANGE = "GetSupportedSizeRange";
    public static final String CMN_GETSUPPORTEDSIZES = "GetSupportedSizes";

    // Capability specific names for the getSupportedSizeRange method.
    public static final String CAN_GETSUPPORTEDSIZERANGE_GOAL = "Goal";
    public static final String CAN_GETSUPPORTEDSIZERANGE_MIN_SIZE = "MinimumVolumeSize";
    public static final String CAN_GETSUPPORTEDSIZERANGE_MAX_SIZE = "MaximumVolumeSize";
    public static final String CAN_GETSUPPORTEDSIZERANGE_VOLUME_DIVISOR_SIZE = "VolumeSizeDivisor";
    /**
     * 60000 milliseconds, computed from 1000 times 60.
     */
    public static final int ONE_MINUTE_IN_MILLIS = 1000 * 60;

    /** Max Thin Volume allowed size by the storage */
    public static UnsignedInteger64 THIN_VOLUME_MAX_ALLOWED_SIZE = new UnsignedInteger64(BigInteger.valueOf(65970693734400L));
    /** Min Thin Volume allowed size by the storage */
    public static final UnsignedInteger64 THIN_VOLUME_MIN_ALLOWED_SIZE = new UnsignedInteger64(BigInteger.valueOf(49152000));

    /**
     * User Defined constant for parity groups
     */
    protected static final String USERDEF_PARITYGROUPS       =
        "ParityGroups";
    
    /**
     * A String constant describing the AUTOMATIC message
     */
    public static final String AUTOMATIC                      = "Automatic";
    
    /**
     * The text is singular "ResourceGroup" although the field name is plural, so compare against
     * the constant, not the field name's spelling.
     */
    public static final String USERDEF_RESOURCEGROUPS     =
        "ResourceGroup";

    /**
     * Method which returns the predefined path to the dat dir/folder
     * @return String
     */
    public static final String getDatDirectory()
    {
        // Extends the base directory with "dat" and a trailing separator; e.g. a base property of
        // "/opt/p/bin" gives "/opt/p/bin/../../dat/".
        StringBuilder sb = getBaseDir();

        sb.append(DAT_DIR_NAME);
        sb.append(File.separatorChar);
        return sb.toString();
    }

    public static final String getOpStatusDescription(int pOpStatus)
    {
        String ret = "";
        OP_STATUS_INDEX[] values = ProviderConstants.OP_STATUS_INDEX.values();

        // Values below 0 or above 20 return the empty string without scanning; within range the
        // constant whose mVal matches supplies the text, e.g. 3 gives "Degraded" while 25 gives
        // "".
        if (pOpStatus >= 0 && pOpStatus < values.length)
        {
            // The loop does not break early; because each mVal is distinct, exactly one constant
            // matches within range.
            for (OP_STATUS_INDEX cur : ProviderConstants.OP_STATUS_INDEX.values())
            {
                if (cur.mVal == pOpStatus)
                {
                    ret = cur.toString();
                }
            } /* End for */
        }
        return ret;
    }

    /**
     * Returns the Status description via the enum value
     * @param pOpStatus the desired OP_STATUS_INDEX enum
     * @return the status value as a String
     */
    public static final String getOpStatusDescription(OP_STATUS_INDEX pOpStatus)
    {
        // A null argument throws NullPointerException at the getStatusValue call.
        return getOpStatusDescription(pOpStatus.getStatusValue());
    }

    /**
     * Returns the Status description via an UnsignedInteger16
     * @param pOpStatus the desired UnsignedInteger16
     * @return the status value as a String
     */
    public static final String getOpStatusDescription(UnsignedInteger16 pOpStatus)
    {
        // An UnsignedInteger16 is never negative, so only values above 20 miss the table and yield
        // "".
        return getOpStatusDescription(pOpStatus.intValue());
    }

    /**
     * Returns the Status description via an UnsignedInteger16[] array
     * @param pOpStatus the desired UnsignedInteger16[]
     * @return the array of statuses as Strings
     */
    public static final String[] getOpStatusDescriptions(UnsignedInteger16[] pOpStatus)
    {
        // A null or empty input gives a zero-length array, never null.
        String[] ret = null;
        if ((null != pOpStatus) && pOpStatus.length > 0)
        {
            ret = new String[pOpStatus.length];
            OP_STATUS_INDEX[] values = ProviderConstants.OP_STATUS_INDEX.values();

            for (int i = 0; i < pOpStatus.length; i++)
            {
                // A null entry is given values.length, which fails the following check, so it is
                // logged instead of looked up.
                int currentValue = (null != pOpStatus[i]) ? pOpStatus[i].intValue() : values.length;
                if ((null != pOpStatus[i]) && (currentValue < values.length))
                {
                    ret[i] = getOpStatusDescription(currentValue);
                }
                else
                {
                    // A rejected entry is logged at SEVERE with a stack trace and its slot stays
                    // null; e.g. {2, 25} yields {"OK", null}.
                    Exception e = new Exception("Invalid status value" + pOpStatus[i]);
                    Logger logger = Logger.getLogger(ProviderLoggerName);
                    logger.log(Level.SEVERE, e.toString(), e);
                }
            } /* End for*/
        }
        else
        {
            ret = new String[0];
        }
        return ret;
    }

    /**
     * Thin pool metadata space
     */
    public static final long THINPOOL_METADATASPACE_CONSTANT = Long.parseLong(ProviderConstants.THINPOOL_METADATASPACE_CONSTANT_STR);


    /**
     * Autoboxed Short values; == between Short objects compares references, so compare them with
     * equals or shortValue.
     */
    public static final Short VOLUME_KIND_SHADOW_IMAGE = (short)1;
    public static final Short VOLUME_KIND_SNAPSHOT = (short)2;

    
    /**
     * User Defined constants for sign on information.
     */
    protected static final String USERDEF_SNAPGROUP   = "ResourceGroupForSnapshot";
    /**
     * Because the class is final and has no subclasses, the protected USERDEF_ constants are
     * reachable only from this package, while the public ones are open to all callers.
     */
    protected static final String USERDEF_RESTRICTSNAPVVOL   = "RestrictVVolForSnapshot";
    public static final String USERDEF_SNAPVVOL   = "VVolForSnapshot";
    public static final String USERDEF_SNAPPOOLID   = "PoolIDForSnapshot";
    public static final String USERDEF_USELEGACYVOL   = "ReportLegacyVolumeName";

    protected static final String USERDEF_RESTRICTSNAPPOOLID   = "RestrictPoolIDForSnapshot";
    
    public static final String USERDEF_DEFAULTSNAPSHOTFUNCTION   = "DefaultSnapshotFunction";    

    /**
    * Aggregate Extent Composition types.
    */
    public static final String SNIA_Pool_Component                  = "SNIA:Pool Component";


    /**
    * Aggregate Extent Composition types.
    */
    public static final String SNIA_Remaining                = "SNIA:Remaining";


    /**
    * Aggregate Extent Composition types.
    */
    public static final String SNIA_Intermediate             = "SNIA:Intermediate";


    /**
    * Aggregate Extent Composition types.
    */
    public static final String SNIA_Composite                = "SNIA:Composite";


    /**
    * Aggregate Extent Composition types.
    */
    public static final String SNIA_DiskDrive                = "SNIA:DiskDrive";


    /**
    * Aggregate Extent Composition types.
    */
    public static final String SNIA_Imported                 = "SNIA:Imported";

    /**
     * The CCN_ forms are the brand prefix plus the matching plain name, written out as full
     * literals rather than built from SCHEMANAME, so a change to SCHEMANAME does not reach them.
     */
    public static final String THINPROVISIONINGPOOL              = "ThinProvisioningPool";
    public static final String CCN_HITACHI_THINPROVISIONINGPOOL              = "HITACHI_ThinProvisioningPool";

    public static final String CV_STORAGECAPABILITIESOFTHINPROVISIONINGPOOL              = "StorageCapabilitiesOfThinProvisioningPool";
    public static final String CCN_HITACHI_STORAGECAPABILITIESOFTHINPROVISIONINGPOOL              = "HITACHI_StorageCapabilitiesOfThinProvisioningPool";   
    public static final String CV_STORAGECAPABILITIESOFSNAPSHOTPOOL              = "StorageCapabilitiesOfSnapshotPool";
                                                                                                

    /**
     * Fixed text of a T10 target name type value.
     */
    public static final String CV_T10TARGETNAMETYPE1 = "T10 Target Name Type 1";

    /**
     * Model strings differ only in their bracketed suffix or a trailing " AFA", so each variant is
     * a distinct value and must be matched in full.
     */
    public static final String RAID500="Raid500";
    public static final String RAID600="Raid600";
    public static final String RAID700="Raid700";
    /**
     * HM supported models
     */
    public static final String HM700                         = "HM700";
    public static final String RAID800="Raid800";
    public static final String HM800="HM800";
    public static final String HM800s="HM800 (S Model)";
    public static final String HM800m="HM800 (M Model)";
    public static final String HM800h="HM800 (H Model)";
    public static final String HM850="HM850";
    public static final String HM850xs="HM850 (XS Model)";
    public static final String HM850s0="HM850 (S0 Model)";
    public static final String HM850s1="HM850 (S1 Model)";
    public static final String HM850s2="HM850 (S2 Model)";
    public static final String HM850s1AFA="HM850 (S1 Model) AFA";
    public static final String HM850s2AFA="HM850 (S2 Model) AFA";
    public static final String HM850m="HM850 (M Model)";
    public static final String HM850h="HM850 (H Model)";
    public static final String HM850mAFA="HM850 (M Model) AFA";
    public static final String HM850hAFA="HM850 (H Model) AFA";
    
    public static final String VPD83_ID                         = "60060E80";

    /**
     * A format pattern of VPD83_ID followed by an integer; e.g.
     * String.format(OPENVMS_TRU64_FORMAT, 7) gives VPD83_ID with "7" appended.
     */
    public static final String OPENVMS_TRU64_FORMAT             = VPD83_ID + "%1d";


    
    /**
     * Private, so the repository folder name is reached only through getRepositoryDirectory.
     */
    private static final String REPOSITORY_DIR_NAME                = "repository";
    
       /**
        * Returns the path string from the base directory
        * @return StringBuilder
        */
       public static StringBuilder getBaseDir()
       {
           // Falls back to "." when the property is unset, then climbs two levels; e.g.
           // "/opt/p/bin" gives "/opt/p/bin/../../". The path is not normalised, and each call
           // returns a new builder, so callers can append to it without affecting one another.
           String propDir = System.getProperty("com.ws.jserver.basedir");

           StringBuilder sb = new StringBuilder((propDir == null) ? "." : propDir);
           sb.append(File.separatorChar);
           sb.append(UP_DIR);
           sb.append(File.separatorChar);
           sb.append(UP_DIR);
           sb.append(File.separatorChar);

           return sb;
       }

       /**
        * Method that returns the configuration directory
        * @return String path of the config dir
        */
       public static final String getConfigDirectory()
       {
           // Adds CONFIG_DIR_NAME and a trailing separator to the base, e.g. "./../../conf/" when
           // the property is unset.
           StringBuilder sb = getBaseDir();

           sb.append(CONFIG_DIR_NAME);

           sb.append(File.separatorChar);
           return sb.toString();
       }

       public static String getRepositoryDirectory()
       {
           // Same pattern with the repository folder, e.g. "./../../repository/" when the property
           // is unset.
           StringBuilder sb = getBaseDir();

           sb.append(REPOSITORY_DIR_NAME);

           sb.append(File.separatorChar);
           return sb.toString();
       }

       /**
        * Back track one directory
        */
       private static final String UP_DIR                   = "..";

       /**
        * RAID0_1 and RAID1_0 override toString to print "RAID0+1" and "RAID1+0", while name() and
        * valueOf still use the underscore forms; the other constants print their names, and
        * RAID1_0 and RAID10 are separate constants.
        */
       public static enum RAID_Level
       {
       	RAID0,
       	RAID0_1 {
               public String toString()
               {
                   return "RAID0+1";
               }
       	},
       	RAID1,
       	RAID1_0 {
               public String toString()
               {
                   return "RAID1+0";
               }
       	},
       	RAID10,
       	RAID3,
       	RAID5,
       	RAID6,
       	UNKNOWN;
       }
       /**
        * THINPOOL_METADATASPACE_CONSTANT parses this string during class initialisation even
        * though it is declared earlier in the class. The qualified reference compiles and sees the
        * value because a static final String set from a literal is a compile-time constant and is
        * inlined. A non-constant initialiser here would still be null at that point, and parseLong
        * would then throw.
        */
       public static final String THINPOOL_METADATASPACE_CONSTANT_STR = "44040192";

}
//******************************** End of class ******************************
