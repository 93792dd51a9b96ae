package com.ws.wbem.jserver.profiles.dmtf.wbemserver;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.jserver.profiles.common.EnabledDefault;
import com.ws.wbem.jserver.profiles.common.EnabledState;
import com.ws.wbem.jserver.profiles.common.ProtocolEnum;
import com.ws.wbem.jserver.profiles.common.ProtocolIFType;
import com.ws.wbem.jserver.profiles.common.StateChange;
import com.ws.wbem.jserver.services.ProtocolServiceService;
import com.ws.wbem.query.fql.FQLParser;

import java.text.MessageFormat;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeInterval;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

// Base CIM provider for the ProtocolService instances of the WBEMServer.

public abstract class ProtocolServiceProvider extends BaseInstanceProvider
{
    /* Reference to the ProtocolServiceService */
    static final ProtocolServiceService mProtocolService =
            ProtocolServiceService.getService();

    /**
     * The leading space separates the suffix from the protocol name: "CIM-RS" becomes "CIM-RS
     * Protocol Service". The same Name key is used for the object path and for ElementName.
     */
    static final String PROTOCOL_SERVICE =
        /* Suffix appended to the protocol name to form the service name */
        " Protocol Service";

    /* This is the protocol represented by this ProtocolService */
    public final String mProtocolName;

    /*
    ** Constructor for class
    */
    public ProtocolServiceProvider(String protocolName)
    {
        // mProtocolName limits enumeration to this protocol's instances and names the protocol
        // passed to listenOnPortIF.
        mProtocolName = protocolName;
        return;
    }

    /*
    ** Generate and return a CIMInstance for the ProtocolService of the
    ** WBEMService for the Specified protocol.
    **
    ** INPUT:
    **   op          - The Interop WBEMServer CIMObjectPath which represents the
    **                 system.  Not null.
    **   protocol    - The protocol represented by the ProtocolService.  Not
    **                 null.
    **   enabledState - The enabled state of this protocol instance;  Not null.
    **
    ** RETURNS:
    **   CIMInstance  The CIMInstance representing the ProtocolService for the
    **              input protocol.
    **
    ** THROWS:
    **   WBEMException               - If the ProtocolService instance cannot
    **                                 be created.
    */
    public static CIMInstance generateProtocolServiceInstance(CIMObjectPath op,
                                       Protocol        protocol,
                                       EnabledState    enabledState)
                                           throws WBEMException
    {
        CIMObjectPath  opProtocolService;
        String         protocolName;
        CIMProperty<?> keyProps[];
        ProtocolEnum   protocolEnum;
        String         name;
        UnsignedInteger16 ops[];
        CIMProperty<?> props[];

        protocolName = protocol.getProtocolName();

        // The instance is built on the same path that lookups use, so its keys always match
        // generateProtocolServiceObjectPath for this protocol.
        opProtocolService =
                generateProtocolServiceObjectPath(op, protocol);

        keyProps = opProtocolService.getKeys();

        protocolEnum =
                ProtocolEnum.getProtocol(protocolName);

        // The Name key, e.g. "CIM-RS Protocol Service", so ElementName becomes the schema name, a
        // space, then that text.
        name = (String)opProtocolService.getKeyValue("Name");
        ops  = new UnsignedInteger16[]
                {
                    new UnsignedInteger16(2)
                };

        // keyProps[0] to keyProps[3] are the four keys built by generateProtocolServiceObjectPath;
        // a path with fewer keys fails here with an index error. RequestedState, MaxConnections,
        // HealthState and OperationalStatus are fixed values, not read from the running service.
        // Only EnabledState and Protocol vary with the input.
        props = new CIMProperty<?>[]
            {
                keyProps[0],
                keyProps[1],
                keyProps[2],
                keyProps[3],
                new CIMProperty<UnsignedInteger16>(
                    "RequestedState",
                    CIMDataType.UINT16_T,
                    new UnsignedInteger16(5),
                    false),
                new CIMProperty<UnsignedInteger16>(
                    "EnabledState",
                    CIMDataType.UINT16_T,
                    new UnsignedInteger16((int)enabledState.getValue()),
                    false),
                new CIMProperty<UnsignedInteger16>(
                    "MaxConnections",
                    CIMDataType.UINT16_T,
                    new UnsignedInteger16((int)0),
                    false),
                new CIMProperty<UnsignedInteger16>(
                    "Protocol",
                    CIMDataType.UINT16_T,
                    new UnsignedInteger16((int)protocolEnum.getValue()),
                    false),
                new CIMProperty<UnsignedInteger16>(
                    "HealthState",
                    CIMDataType.UINT16_T,
                    new UnsignedInteger16(5),
                    false),
                new CIMProperty<UnsignedInteger16[]>(
                    "OperationalStatus",
                    CIMDataType.UINT16_ARRAY_T,
                    ops,
                    false),
                new CIMProperty<String>(
                    "ElementName",
                    CIMDataType.STRING_T,
                    JServerProperties.getSchemaName()+" "+name,
                    false)
            };

        return new CIMInstance(opProtocolService, props);
    }

    /*
     * Generate and return a CIMObjectPath for the ProtocolService of the
     * WBEMService for the Specified protocol.
     *
     * INPUT:
     *   op            - The Interop WBEMServer CIMObjectPath which represents
     *                   the system.  Not null.
     *   protocol      - The protocol represented by the ProtocolService.  Not
     *                   null.
     *
     * RETURNS:
     *   CIMObjectPath - The CIMObjectPath representing the ProtocolService for
     *                   the input protocol.
     *
     * THROWS:
     *   WBEMException               - If the ProtocolService object path
     *                                 cannot be created.
     */
    public static CIMObjectPath generateProtocolServiceObjectPath(CIMObjectPath op,
                                    Protocol       protocol)
                                        throws WBEMException
    {
        String protocolName;

        protocolName = protocol.getProtocolName();

        return generateProtocolServiceObjectPath(op, protocolName);
    }

    /*
    ** Generate and return a CIMObjectPath for the ProtocolService of the
    ** WBEMService for the Specified protocol.
    **
    ** INPUT:
    **   op          - The Interop WBEMServer CIMObjectPath which represents the
    **                 system.
    **   protocolName - The name of the protocol represented by the
    **                 ProtocolService.
    **
    ** RETURNS:
    **   CIMObjectPath The CIMObjectPath representing the ProtocolService for
    **              the input protocol.
    **
    ** THROWS:
    **   WBEMException - If the ProtocolService object path cannot be created.
    */
    public static CIMObjectPath generateProtocolServiceObjectPath(CIMObjectPath op,
                                       String          protocolName)
                                           throws WBEMException
    {
        CIMProperty<?> keyProps[];
        String         name;
        String         creationClassName;

        name = protocolName + PROTOCOL_SERVICE;

        // The comparison is exact and case-sensitive. Every name other than "WS-Management" and
        // "CIM-RS", including an unknown one, gets the CIM-XML class.
        if ( "WS-Management".equals(protocolName) )
        {
            creationClassName = JServerSettings.replaceSchemaClassName("WS_WSManagementProtocolService");
        }
        else if ( "CIM-RS".equals(protocolName) )
        {
            creationClassName = JServerSettings.replaceSchemaClassName("WS_CIMRSProtocolService");
        }
        else
        {
            creationClassName = JServerSettings.replaceSchemaClassName("WS_CIMXMLProtocolService");
        }

        // generateProtocolServiceInstance copies the keys by index from a path built here, so
        // these four properties are the ones its keyProps[0] to keyProps[3] refer to.
        keyProps = new CIMProperty<?>[]
            {
                new CIMProperty<String>(
                    "Name",
                    CIMDataType.STRING_T,
                    name,
                    true),
                new CIMProperty<String>(
                    "SystemCreationClassName",
                    CIMDataType.STRING_T,
                    JServerSettings.replaceSchemaClassName("WS_WBEMServerSystem"),
                    true),
                new CIMProperty<String>(
                    "CreationClassName",
                    CIMDataType.STRING_T,
                    creationClassName,
                    true),
                new CIMProperty<String>(
                    "SystemName",
                    CIMDataType.STRING_T,
                    JServerProperties.getServerHost(),
                    true)
            };

        // Only scheme, host and port come from op. The namespace is always the interop namespace,
        // and SystemName comes from the server host property rather than from op's host.
        return new CIMObjectPath(
            op.getScheme(),
            op.getHost(),
            op.getPort(),
            JServerProperties.getInteropNamespace(),
            creationClassName,
            keyProps);
    }

    /*
     * Enumerate the ProtocolService instances that match the FilterQuery.
     *
     * Please see the JavaDoc on the CIMProvider2 interface.
     */
    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(
            CIMObjectPath target,
            String propertyList[],
            String filterQueryLanguage,
            String filterQuery,
            boolean continueOnError) throws WBEMException
    {
	// Check the input parameters
	checkArguments(target, WBEMOperation.OPENENUMERATEINSTANCES, filterQueryLanguage,
		filterQuery, continueOnError);

	// Process the FQL.
	FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage,
		filterQuery, target, WBEMOperation.OPENENUMERATEINSTANCES);

	// Attempt to fetch the instances requested by the input parameters
        return mProtocolService.getProtocolServiceInstances(target, mProtocolName, fqlParser, propertyList);
    }

    /*
     * Get the indicated ProtocolService instance.
     *
     * Please see the JavaDoc on the CIMProvider2 interface.
     */
    @Override
    public CIMInstance getInstance(CIMObjectPath target,String propertyList[])
            throws WBEMException
    {
        // fetch the specified instance.

        try
        {
            // filterProperties trims the fetched instance to propertyList before it is returned.
            return mProtocolService.getProtocolServiceInstance(target)
                    .filterProperties(propertyList);
        }
        catch(WBEMException we)
        {
            // Detect the exceptional conditions and throw the appropriate
            // WBEMException.
            if(6 ==
		    we.getID())
            {
                // Exception ID 6 is reported as instance not found for the requested target.
                throw WBEMOperationErrors.getInstanceNotFoundException(target,
                        WBEMOperation.GETINSTANCE, null);
            }

            // Every other failure becomes a generic failure carrying only the message, so the
            // original exception's ID is lost.
            throw WBEMOperationErrors.getOtherFailureException(target,
                    we.getMessage(), WBEMOperation.GETINSTANCE, null);
        }
    }

    /*
    ** Invoke the specified method on a ProtocolService instance.
    **
    ** Please see the JavaDoc on the CIMProvider2 interface.
    */
    @Override
    public Object invokeMethod(
            CIMObjectPath opProtocolService,
            String        methodName,
            CIMArgument<?>      inArgs[],
            CIMArgument<?>      outArgs[])
                throws WBEMException
    {
        // Handles RequestStateChange and ListenOnPortIF. Failures of either are reported through
        // the returned code and the log, not by exception. Any other method name throws
        // method-not-supported.
        UnsignedInteger16   cpvRequestedState;
        UnsignedInteger32   cpvPortNumber;
        UnsignedInteger32   cpvProtocolIFType;
        int            ret = 0;
        StateChange    requestedState;
        CIMDateTimeInterval timeoutPeriod;
        String         protocolIFType;
        ProtocolIFType protocolIFTypeEnum;
        CIMObjectPath      opIPProtocolEndpoint;
        CIMInstance     instTCPProtocolEndpoint;

        /*
        ** Handle the RequestStateChange (stop/start) and ListenOnPortIF
        */
        if( "RequestStateChange".equals(methodName) )
        {
            cpvRequestedState = null;
            requestedState    = null;
            timeoutPeriod     = null;

            // A repeated argument name overwrites the earlier value. An argument sent with a
            // different CIM type makes the cast throw ClassCastException instead of returning a
            // code.
            for( CIMArgument<?> inArg : inArgs )
            {
                if( "RequestedState".equals(inArg.getName()) )
                {
                    cpvRequestedState = (UnsignedInteger16)inArg.getValue();

                    // The raw number is kept in cpvRequestedState so that the invalid-value
                    // message can report what the client sent.
                    requestedState =
                        null != cpvRequestedState ?
                                StateChange.getStateChange(
                                        cpvRequestedState.intValue()) :
                                    null;
                }
                else if( "TimeoutPeriod".equals(inArg.getName()) )
                {
                    timeoutPeriod = (CIMDateTimeInterval)inArg.getValue();
                }
            }

            if( (null != timeoutPeriod) &&
                    (timeoutPeriod.getTotalMilliseconds() > 0) )
            {
                Object objs[] =
                    {
                     methodName
                    };

                mLogger.log(Level.WARNING,
                        "{0}: The TimeoutPeriod argument is not supported",
                                objs);

                // TimeoutPeriod is checked before RequestedState. Any positive interval returns
                // 4098 with no state change, even when RequestedState is valid. A zero interval is
                // accepted as no timeout.
                ret = 4098;
            }
            else if( null == requestedState )
            {
                Object objs[] =
                    {
                     methodName
                    };

                mLogger.log(Level.WARNING,
                        "{0}: The RequestedState argument was null.",
                        objs);

                ret = 5;
            }
            else if( (StateChange.Enabled  == requestedState) ||
                     (StateChange.Disabled == requestedState) )
            {
                try
                {
                    mProtocolService.setProtocolServiceEnabledState(
                            opProtocolService, requestedState);
                }
                catch(WBEMException we)
                {
                    // Exception ID 7 is logged as "not supported" and returned as code 1. Every
                    // other failure returns 4. The exception is not rethrown, so the caller sees
                    // only the code and the log.
                    if( 7 == we.getID() )
                    {
                        Object objs[] =
                            {
                             methodName
                            };

                        mLogger.log(Level.WARNING,
                                "{0}: This method is not supported",
                                    objs);

                        ret = 1;
                    }
                    else
                    {
                        Object objs[] =
                            {
                             methodName,
                             opProtocolService,
                             requestedState.toString(),
                             we.toString()
                            };

                        mLogger.log(Level.WARNING,
                                "{0}: Caught exception trying to set ProtocolService, {1}, to {2}\n{3}",
                                    objs);

                        ret = 4;
                    }
                }
            }
            /*
            ** Check for Restart/Reset command
            */
            else if( StateChange.Reset == requestedState )
            {
                try
                {
                    // Reset is done as a stop followed by a start. If the stop fails, the start is
                    // never tried. If the start fails, the service is left stopped. The codes
                    // match the direct path: 1 for exception ID 7, 4 for anything else.
                    mProtocolService.setProtocolServiceEnabledState(
                            opProtocolService, StateChange.Disabled);

                    try
                    {
                        mProtocolService.setProtocolServiceEnabledState(
                                opProtocolService, StateChange.Enabled);
                    }
                    catch(WBEMException we)
                    {
                        if( 7 == we.getID() )
                        {
                            Object objs[] =
                                {
                                 methodName
                                };

                            mLogger.log(Level.WARNING,
                                    "{0}: This method is not supported",
                                        objs);

                            ret = 1;
                        }
                        else
                        {
                            Object objs[] =
                                {
                                 methodName,
                                 we.toString(),
                                 opProtocolService
                                };

                            mLogger.log(Level.WARNING,
                                    "{0}: Caught exception trying to start the ProtocolService:{1}\n{2}",
                                        objs);

                            ret = 4;
                        }
                    }
                }
                catch(WBEMException we)
                {
                    if( 7 == we.getID() )
                    {
                        Object objs[] =
                            {
                             methodName
                            };

                        mLogger.log(Level.WARNING,
                                "{0}: This method is not supported",
                                    objs);

                        ret = 1;
                    }
                    else
                    {
                        Object objs[] =
                            {
                             methodName,
                             we.toString(),
                             opProtocolService
                            };

                        mLogger.log(Level.WARNING,
                                "{0}: Caught exception trying to stop the ProtocolService:{1}\n{2}",
                                    objs);

                        ret = 4;
                    }
                }
            }
            else
            {
                Object objs[] =
                    {
                     methodName,
                     cpvRequestedState
                    };

                mLogger.log(Level.WARNING,
                        "{0}: The RequestedState argument value ({1}) was invalid",
                            objs);

                // Every StateChange other than Enabled, Disabled or Reset is refused with 5, the
                // same code as a missing RequestedState.
                ret = 5;
            }
        }
        else if( "ListenOnPortIF".equals(methodName) )
        {
            cpvPortNumber         = null;
            cpvProtocolIFType     = null;
            protocolIFType        = null;
            opIPProtocolEndpoint  = null;

            for( CIMArgument<?> inArg : inArgs )
            {
                if( "PortNumber".equals(inArg.getName()) )
                {
                    cpvPortNumber = (UnsignedInteger32)inArg.getValue();
                }
                else if( "ProtocolIFType".equals(inArg.getName()) )
                {
                    cpvProtocolIFType = (UnsignedInteger32)inArg.getValue();

                    if( null != cpvProtocolIFType )
                    {
                        protocolIFTypeEnum =
                            ProtocolIFType.getProtocolIFType(
                                    cpvProtocolIFType.intValue());

                        if( null != protocolIFTypeEnum )
                        {
                            protocolIFType = protocolIFTypeEnum.getName();
                        }
                    }
                }
                else if( "IPEndpoint".equals(inArg.getName()) )
                {
                    opIPProtocolEndpoint = (CIMObjectPath)inArg.getValue();
                }
            }

            // Because of the check order, a request missing both arguments reports ProtocolIFType
            // (2) rather than PortNumber (4). A ProtocolIFType code that the lookup does not know
            // also returns 2. IPEndpoint is optional and is passed on as null when absent.
            if( null == cpvProtocolIFType )
            {
                Object objs[] =
                    {
                     methodName
                    };

                mLogger.log(Level.WARNING,
                        "{0}: The ProtocolIFType argument was null",
                            objs);

                ret = 2;
            }
            else if( null == cpvPortNumber )
            {
                Object objs[] =
                    {
                     methodName
                    };

                mLogger.log(Level.WARNING,
                        "{0}: The PortNumer argument was null",
                            objs);

                ret = 4;
            }
            else if( null == protocolIFType )
            {
                Object objs[] =
                    {
                     methodName,
                     cpvProtocolIFType
                    };

                mLogger.log(Level.WARNING,
                        "{0}: The protocolIFType argument value ({1}) was invalid",
                            objs);

                ret = 2;
            }
            else
            {
                try
                {
                    instTCPProtocolEndpoint =
                        mProtocolService.listenOnPortIF(
                                opProtocolService,
                                mProtocolName,
                                cpvPortNumber.intValue(),
                                protocolIFType,
                                opIPProtocolEndpoint);

                    // outArgs must have room for at least one element. This slot is written only
                    // on success; on failure it is left as passed in.
                    outArgs[0] =
                        new CIMArgument<CIMObjectPath>(
                            "TCPEndpoint",
                            new CIMDataType("CIM_TCPProtocolEndpoint"),
                            instTCPProtocolEndpoint.getObjectPath());
                }
                catch(WBEMException we)
                {
                    if( 7 == we.getID() )
                    {
                        Object objs[] =
                            {
                             methodName
                            };

                        mLogger.log(Level.WARNING,
                                "{0}: This method is not supported",
                                    objs);

                        ret = 1;
                    }
                    else
                    {
                        Object objs[] =
                            {
                             methodName,
                             we.toString(),
                             opProtocolService
                            };

                        mLogger.log(Level.WARNING,
                                "{0}: Caught exception trying to create and start new TCPProtocolEndpoint:{1}\n{2}",
                                    objs);

                        ret = 4;
                    }
                }
            }
        }
        else
        {
            // ERROR: Unknown methodName
            throw WBEMOperationErrors.getMethodNotSupportedException(
                    opProtocolService,
                    methodName,
                    WBEMOperation.INVOKEMETHOD);
        }

        // ret stays 0 when the requested action succeeded. Unknown method names never reach this
        // line because they throw above.
        return new UnsignedInteger32(ret);
    }

    /*
     * Modify the ProtocolService instance.
     *
     * Please see the JavaDoc on the CIMProvider2 interface.
     */
    @Override
    public synchronized void modifyInstance(CIMInstance ci, String[] propertyList)
            throws WBEMException
    {
        // Get the object path of the ProtocolService.
        CIMObjectPath opService = ci.getObjectPath();

        // Fetch the original ProtocolService instance.
        CIMInstance originalInstance = getInstance(opService, null);

        // Get the original EnabledState value.
        UnsignedInteger16 cpvEnabledState = (UnsignedInteger16) originalInstance
                .getPropertyValue("EnabledState");
        // The stored instance is fetched first, so a missing target fails as not found before any
        // validation. A stored EnabledState that is absent counts as Enabled. An absent
        // EnabledState in the new instance takes this stored value below.
        EnabledState oldEnabledState = null != cpvEnabledState ? EnabledState
                .getEnabledState(cpvEnabledState.intValue())
                : EnabledState.Enabled;

        // Get the original EnabledDefault property.
        UnsignedInteger16 cpvEnabledDefault = (UnsignedInteger16) originalInstance
                .getPropertyValue("EnabledDefault");
        // An absent EnabledDefault is looked up as 2, the same code used for the new instance.
        // When both are absent they compare equal, so no default change is made. A null lookup
        // result is treated as invalid by the checks below.
        EnabledDefault oldEnabledDefault = EnabledDefault.getEnabledDefault(
                null == cpvEnabledDefault ? 2
                        : cpvEnabledDefault.intValue());

        // Get the EnabledState from the CIMInstance
        cpvEnabledState = (UnsignedInteger16) ci.getPropertyValue("EnabledState");
        // An absent EnabledState in the new instance takes the stored value, so it is read as
        // "no change".
        EnabledState newEnabledState = null != cpvEnabledState ? EnabledState
                .getEnabledState(cpvEnabledState.intValue())
                : oldEnabledState;

        // Get the EnabledDefault from the CIMInstance
        cpvEnabledDefault = (UnsignedInteger16) ci.getPropertyValue("EnabledDefault");
        EnabledDefault newEnabledDefault = EnabledDefault
                .getEnabledDefault(null == cpvEnabledDefault ? 2
                        : cpvEnabledDefault.intValue());

        // Each failed check overwrites errMsg, so when several listed properties are bad only the
        // last message is reported. Any message at all stops the method before anything is
        // applied.
        String errMsg = null;

        // With a property list, only the listed names are checked, matched ignoring case, and any
        // name other than EnabledState or EnabledDefault is rejected. Without a list,
        // EnabledDefault is checked only when EnabledState passes, and an absent EnabledState is
        // not an error.
        if (null != propertyList)
        {
            for (String propertyName : propertyList)
            {
                /*
                 * Is this not the property that we allow to be modified?
                 */
                if (!"EnabledDefault".equalsIgnoreCase(propertyName) && !"EnabledState".equalsIgnoreCase(propertyName))
                {
                    /*
                     * Set an appropriate error message.
                     */
                    Object objs[] =
                        {
                                ci.getClassName(), propertyName
                        };
                    MessageFormat msgFormat = new MessageFormat(
                            "{0} does not support modifying property {1}");
                    errMsg = msgFormat.format(objs);
                }
                /*
                 * Is this the EnabledState property and does the
                 * property have an invalid value?
                 */
                else if ("EnabledState".equalsIgnoreCase(propertyName))
                {
                    if (null == newEnabledState
                            || (newEnabledState != EnabledState.Enabled && newEnabledState != EnabledState.Disabled))
                    {
                        /*
                         * List the invalid value and the supported EnabledState
                         * values.
                         */
                        Object objs[] =
                            {
                                "EnabledState",
                                newEnabledState,
                                EnabledState.Enabled.getValue(),
                                EnabledState.Disabled.getValue()
                        };
                        MessageFormat msgFormat = new MessageFormat(
                                "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                        errMsg = msgFormat.format(objs);
                    }
                }
                /*
                 * Is this the EnabledDefault property and does the
                 * property have an invalid value?
                 */
                else if ("EnabledDefault".equalsIgnoreCase(propertyName))
                {
                    if (null == newEnabledDefault
                            || (newEnabledDefault != EnabledDefault.Enabled && newEnabledDefault != EnabledDefault.Disabled))
                    {
                        /*
                         * List the invalid value and the supported
                         * EnabledDefault values.
                         */
                        Object objs[] =
                            {
                                "EnabledDefault",
                                newEnabledDefault,
                                EnabledDefault.Enabled.getValue(),
                                EnabledDefault.Disabled.getValue()
                        };
                        MessageFormat msgFormat = new MessageFormat(
                                "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                        errMsg = msgFormat.format(objs);
                    }
                }
            }
        }
        else
        {
            /*
             * Is this the EnabledState property and does the
             * property have an invalid value?
             */
            if ((null != cpvEnabledState && null == newEnabledState)
                    || (null != newEnabledState && (newEnabledState != EnabledState.Enabled && newEnabledState != EnabledState.Disabled)))
            {
                /*
                 * List the invalid value and the supported EnabledState
                 * values.
                 */
                Object objs[] =
                    {
                            "EnabledState",
                            newEnabledState,
                            EnabledState.Enabled.getValue(),
                            EnabledState.Disabled.getValue()
                    };
                MessageFormat msgFormat = new MessageFormat(
                        "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                errMsg = msgFormat.format(objs);
            }
            /*
             * Is this the EnabledDefault property and does the
             * property have an invalid value?
             */
            else if (null == newEnabledDefault
                    || (newEnabledDefault != EnabledDefault.Enabled && newEnabledDefault != EnabledDefault.Disabled))
            {
                /*
                 * List the invalid value and the supported
                 * EnabledDefault values.
                 */
                Object objs[] =
                    {
                            "EnabledDefault",
                            newEnabledDefault,
                            EnabledDefault.Enabled.getValue(),
                            EnabledDefault.Disabled.getValue()
                    };
                MessageFormat msgFormat = new MessageFormat(
                        "The specified {0} value of {1} is invalid. The only support values are {2} and {3}");
                errMsg = msgFormat.format(objs);
            }
        }

        /*
         * Did we find a property that is not supported OR an unsupported value?
         */
        if (null != errMsg)
        {
            /*
             * Log the possible programming error.
             */
            mLogger.info(errMsg);

            /*
             * Throw the specified exception w/ the error message that we
             * generated.
             */
            throw WBEMOperationErrors.getOtherFailureException(opService,
                    errMsg, WBEMOperation.MODIFYINSTANCE, ci.getClassName());
        }

        /*
         * Did the user NOT attempt to change the EnabledDefault?
         */
        if (newEnabledDefault == oldEnabledDefault)
        {
            /*
             * An unchanged EnabledDefault property needs no action.
             */
            newEnabledDefault = null;
        }

        /*
         * Did the user NOT attempt to change the EnabledState?
         */
        if (newEnabledState == oldEnabledState)
        {
            /*
             * An unchanged EnabledState property needs no action.
             */
            newEnabledState = null;
        }

        /*
         * Did the user attempt to change the EnabledState or the EnabledDefault
         * values?
         */
        if (null != newEnabledState || null != newEnabledDefault)
        {
            /*
             * Did the user try to change the EnabledState?
             */
            if (null != newEnabledState)
            {
                /*
                 * Convert the EnabledState value to a StateChange.
                 */
                StateChange stateChange = StateChange
                        .getStateChange((int) newEnabledState.getValue());

                /*
                 * Make the service manager set the state change.
                 */
                try
                {
                    // This call happens only when the new EnabledState differs from the stored
                    // one, because unchanged values were set to null above. The EnabledState code
                    // is looked up by number as a StateChange code. EnabledState is applied before
                    // EnabledDefault, so if this throws, the default keeps its old value.
                    mProtocolService.setProtocolServiceEnabledState(ci.getObjectPath(), stateChange);
                }
                catch (WBEMException we)
                {
                    /*
                     * Log an appropriate warning message
                     */
                    Object objs[] =
                        {
                                opService, stateChange.toString(), we.toString()
                        };
                    MessageFormat msgFormat = new MessageFormat(
                            "Caught exception trying to set EnabledState of ProtocolEndpoint {0} to {1}/n{2}.");
                    errMsg = msgFormat.format(objs);

                    // The same text is logged and becomes the exception message. The original
                    // exception's ID is not carried over.
                    mLogger.log(Level.WARNING, errMsg);

                    throw WBEMOperationErrors.getOtherFailureException(opService,
                            errMsg, WBEMOperation.MODIFYINSTANCE, ci.getClassName());
                }
            }

            /*
             * Did the user request to change the Enabled Default?
             */
            if (null != newEnabledDefault)
            {
                /*
                 * Use the service manager to perform the Enabled Default
                 * change.
                 */
                mProtocolService.setProtocolServiceEnabledDefault(opService,
                        newEnabledDefault == EnabledDefault.Enabled);
            }
        }

        // The state and default calls above use the shared static mProtocolService. The
        // synchronized modifier holds only this provider's lock, so providers for other protocols
        // can call the service at the same time.
        return;
    }
}
