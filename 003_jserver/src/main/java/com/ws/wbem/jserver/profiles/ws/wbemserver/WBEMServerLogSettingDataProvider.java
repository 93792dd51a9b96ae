/*
 * Serves one settings instance that exposes the server's trace logging configuration over WBEM and
 * lets clients change it. initialize builds mProperties, and while it is null every read returns
 * nothing and every change is refused. Reads build the instance fresh on each call from the static
 * JServerTraceProperties getters, so they show the current settings. modifyInstance writes the
 * chosen values through the static setters, persists them with mProperties.store(), then calls
 * JServerTrace.initTrace() so the running trace picks up the change.
 */
package com.ws.wbem.jserver.profiles.ws.wbemserver;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.JServerTrace;
import com.ws.wbem.jserver.JServerTraceProperties;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;
import com.ws.wbem.query.fql.FQLParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/*
 * WBEMServerLogSettingData Provider.
 */
public class WBEMServerLogSettingDataProvider
	extends BaseInstanceProvider
{

    /**
     * Set once in initialize and null when its construction threw. It gates every operation and
     * owns store(), which persists the settings.
     */
    private JServerTraceProperties mProperties;

    /**
     * Sole InstanceID value. getInstance and modifyInstance compare against it with equals, so a
     * client key must match it character for character.
     */
    private static final String CPV_INSTANCEID = " WBEMServerLogSettingData:00001";

    // PullInstanceProvider

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op,
			    		                                 String[] propertyList,
			    		                                 String filterQueryLanguage,
			    		                                 String filterQuery,
			    		                                 boolean continueOnError)
	   throws WBEMException
    {
		CloseableIterator<CIMInstance> ret;
		// Without trace properties the class has no instance, so enumeration yields an empty
		// iterator rather than an error.
		if(null != mProperties) {
			// The single generated instance goes through FQLParser so the filter query and
			// property list apply as they do for other enumerations.
			ret = FQLParser.evaluate(generateInstance(op, propertyList),
						 			 filterQueryLanguage,
							 		 filterQuery,
							 		 propertyList,
							 		 WBEMOperation.ENUMERATEINSTANCES);
		} else {
			ret = new CloseableAddableIterator<>(Collections.<CIMInstance>emptyList());
		}
		return ret;
    }

    private CIMInstance generateInstance(CIMObjectPath op, String[] propertyList) {
		CIMObjectPath newOp = generateObjectPath(op);

		// keyProps[0] is the InstanceID key built by generateObjectPath, reused as the first
		// property so the instance carries its own key.
		CIMProperty<?>[] keyProps = newOp.getKeys();

                Level level = JServerTraceProperties.getLogLevel();  // get new level from properties file

		// Level.ALL and Level.OFF have int values Integer.MIN_VALUE and Integer.MAX_VALUE, which
		// cannot fit a uint16, so they map to 0 and 10000. Other levels use their own value, e.g.
		// INFO becomes 800. modifyInstance reverses this mapping.
		CIMProperty<?>[] props = {keyProps[0],
					  new CIMProperty<String>("TraceFormat",
							          CIMDataType.STRING_T,
							          JServerTraceProperties.getLogFormat()),
					  new CIMProperty<UnsignedInteger16>("DebugLevel",
									     CIMDataType.UINT16_T,
									     new UnsignedInteger16(level == Level.ALL ? 0 :
												   level == Level.OFF ? 10000 :
												   level.intValue())), // from logging level
					  new CIMProperty<String>("Directory",
						 				      CIMDataType.STRING_T,
						 				      JServerTraceProperties.getLogFileDirectory()),
					  new CIMProperty<String>("FileName",
						                      CIMDataType.STRING_T,
						                      JServerTraceProperties.getLogFileName()),
					  new CIMProperty<String>("MaxLogSize",
							                  CIMDataType.STRING_T,
							                  JServerTraceProperties.getMaxLogFileSize()),
					  new CIMProperty<String>("NumberOfLogFiles",
							                  CIMDataType.STRING_T,
							                  JServerTraceProperties.getNumberOfLogs())};

		return new CIMInstance(newOp, props);
    }

    private CIMObjectPath generateObjectPath(CIMObjectPath op) {
		CIMProperty<?>[] keyProps = {new CIMProperty<String>("InstanceID",
								                             CIMDataType.STRING_T,
								                             CPV_INSTANCEID,
								                             true)};

		// Keeps the caller's scheme, host and port, but always places the instance in the interop
		// namespace under mClassName, with InstanceID flagged as a key.
		return new CIMObjectPath(op.getScheme(),
				               	 op.getHost(),
				               	 op.getPort(),
				               	 JServerProperties.getInteropNamespace(),
				               	 mClassName,
				               	 keyProps);
    }

    // InstanceProvider

    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
		// Only the fixed InstanceID exists, so any other key, or missing trace properties, reports
		// instance-not-found.
		if(null != mProperties && op.getKeyValue("InstanceID").equals(CPV_INSTANCEID)) {
            return fixInstanceOP(generateInstance(op, propertyList)).filterProperties(propertyList);
		}
		throw WBEMOperationErrors.getInstanceNotFoundException(op, WBEMOperation.GETINSTANCE, null);
    }

    // Provider

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
    	super.initialize(handle);
		mClassName = JServerSettings.replaceSchemaClassName("WS_WBEMServerLogSettingData");
		// Any failure building the properties object is swallowed: mProperties stays null and the
		// provider then behaves as if it had no instance.
		try {
			mProperties = new JServerTraceProperties();
		} catch(Exception e) {
			mProperties = null;
		}        
    }

    // InstanceProvider

    @Override
    public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
		// A null instance has no path of its own, so the error is built against a bare class path.
		if(null == ci) {
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("WS_WBEMServerLogSettingData"),
								   							   "The ModifiedInstance is invalid: null",
								   							   WBEMOperation.MODIFYINSTANCE,
								   							   null);
		}

		if(null == mProperties || !ci.getObjectPath().getKeyValue("InstanceID").equals(CPV_INSTANCEID)) {
			throw WBEMOperationErrors.getInstanceNotFoundException(ci.getObjectPath(),
					WBEMOperation.MODIFYINSTANCE,
					null);
		}

		// No property list means all settable properties
		String[] propsToChange = propertyList;
		// A null list means every writable property. An explicit list limits changes to the names
		// in it, and values in ci for other properties are ignored.
		if(null == propertyList) {
			propsToChange = new String[] {"TraceFormat",
							"DebugLevel",
							"Directory",
							"FileName",
							"MaxLogSize",
							"NumberOfLogFiles"};
		}

		// Sorted for binarySearch
		Arrays.sort(propsToChange);
		// Arrays.sort works in place, so a caller-supplied propertyList is reordered too.
		// binarySearch returns a non-negative index only when the name is present, which the > -1
		// test checks.
		if(Arrays.binarySearch(propsToChange, "TraceFormat") > -1 )
		{
			String traceFormat = (String) ci.getPropertyValue("TraceFormat");
			// A null value leaves that setting unchanged instead of clearing it, and the same
			// holds for each property below.
			if (null != traceFormat) {
			    JServerTraceProperties.setLogFormat(traceFormat);
			}
		}
		if (Arrays.binarySearch(propsToChange, "Directory") > -1) {
			String dir = (String) ci.getPropertyValue("Directory");
			if (null != dir) {
			    JServerTraceProperties.setLogFileDirectoy(dir);
			}
		}
		if (Arrays.binarySearch(propsToChange, "FileName") > -1) {
			String filename = (String) ci.getPropertyValue("FileName");
			if (null != filename) {
			    JServerTraceProperties.setLogFileName(filename);
			}
		}
		if (Arrays.binarySearch(propsToChange, "MaxLogSize") > -1) {
			String size = (String) ci.getPropertyValue("MaxLogSize");
			if (null != size) {
			    JServerTraceProperties.setMaxLogFileSize(size);
			}
		}
		if (Arrays.binarySearch(propsToChange, "NumberOfLogFiles") > -1) {
			String numLogs = (String) ci.getPropertyValue("NumberOfLogFiles");
			if (null != numLogs) {
			    JServerTraceProperties.setNumberOfLogs(numLogs);
			}
		}
		if(Arrays.binarySearch(propsToChange, "DebugLevel") > -1)
		{
			// A null DebugLevel leaves this current level in place, and setLogLevel is then
			// skipped.
			Level newLevel = JServerTraceProperties.getLogLevel(); // default to existing setting
			UnsignedInteger16 debugLevel = (UnsignedInteger16) ci.getPropertyValue("DebugLevel");
                        if( null != debugLevel) {
				// Inverts the mapping in generateInstance: e.g. 900 selects WARNING, while a value
				// between the standard ones, such as 650, hits default and keeps the current
				// level.
				switch (debugLevel.intValue())
				{
				case 0:
					newLevel = Level.ALL;
					break;
				case 10000:
					newLevel = Level.OFF;
					break;
				case 1000:
					newLevel = Level.SEVERE;
					break;
				case 900:
					newLevel = Level.WARNING;
					break;
				case 800:
					newLevel = Level.INFO;
					break;
				case 700:
					newLevel = Level.CONFIG;
					break;
				case 500:
					newLevel = Level.FINE;
					break;
				case 400:
					newLevel = Level.FINER;
					break;
				case 300:
					newLevel = Level.FINEST;
					break;
				default:
					newLevel = JServerTraceProperties.getLogLevel();
					break;
				}
				JServerTraceProperties.setLogLevel(newLevel);  // set new loglevel in properties file
                        }
		}
		
		try 
		{
		    // Settings are applied before persisting. An IOException from store is reported as a
		    // general failure of the modify operation.
		    mProperties.store();
		} catch (IOException e) 
		{
		    throw WBEMOperationErrors.getOtherFailureException(ci.getObjectPath(), e, WBEMOperation.MODIFYINSTANCE, null);
		}
		
		// Runs only after store succeeds, so a failed store skips reinitialising the trace.
		JServerTrace.initTrace();  // now update the trace on the server

    }

}
