package com.elbelio.smi.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDateTime;
import javax.wbem.WBEMException;

/**
 * Lazily loaded holder for the user-defined properties file.
 */
public class UserDefinedProperties
{
    /**
     * Volatile so that the double-checked lookup below sees a fully built instance.
     */
    private static volatile UserDefinedProperties singleton = null;
    private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");
    public static final String USERDEFINED_PROPERTIES = "user-defined.properties";

    private static final String USERDEF_INSTALLDATE = "InstallDate";
    private final Properties mProps = new Properties();
    
    /**
     * Returns the udp value for the key "ResourceGroup" or null. 
     * @return the resource group restriction
     * @throws WBEMException
     */
    public static String getResourceRestriction() throws WBEMException {
        return getUserDefinedProperties().getProperty("ResourceGroup", null);
    }
    
    public static UserDefinedProperties getUserDefinedProperties() throws WBEMException {
    	// Reads the volatile field once into a local. The lock is taken only on first use, or
    	// after stop().
    	UserDefinedProperties instance = singleton;
    	if (null == instance) {
    		synchronized (UserDefinedProperties.class) {
    			instance = singleton;
    			if (null == instance) {
    				// Construction happens under the class lock, so concurrent first callers build
    				// one instance.
    				singleton = instance = new UserDefinedProperties();
    			}
    		}
    	}
    	return instance;
    }
    
    /**
     * Setting singleton = null will release that object for garbage collection. 
     */
    static public void stop()
    {
        synchronized (UserDefinedProperties.class) {
            // The next getUserDefinedProperties call builds a new instance and reads the file
            // again.
            singleton = null;
        }
    }

    /**
     * Private constructor - this is a singleton.
     * @throws WBEMException 
     */
    private UserDefinedProperties() throws WBEMException
    {
        File udFile = null;

        // The file name is appended without a separator. The config directory string must
        // therefore end with one.
        StringBuilder propFile = new StringBuilder(ProviderConstants.getConfigDirectory());
        propFile.append(USERDEFINED_PROPERTIES);
        
        udFile = new File(propFile.toString());
        try {
            // A missing file is not an error; the properties stay empty.
            if (udFile.exists())
            {
                try (FileInputStream in = new FileInputStream(udFile)) {
                    mLogger.info(USERDEFINED_PROPERTIES + " loading data");
                    mProps.load(in);
                }
            }
        } catch (FileNotFoundException fnf) {
            mLogger.log(Level.WARNING, USERDEFINED_PROPERTIES + " could not be found", fnf);
        } catch (IOException ioe) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting data from " 
                    + USERDEFINED_PROPERTIES, null, ioe);
        } finally {
            // The file is kept, so a later instance built after stop() reads it again.
            mLogger.info(USERDEFINED_PROPERTIES + " data loaded.");
        }
    }
    
    /**
     * Read the install date from the provider data properties.
     * @return the install date or null
     */
    public String getInstallDate() {
        
        // The install date is read from the provider data properties, not from this file. Lookup
        // failures are logged and give null.
        String ret = null;
        
        try {
            ProviderDataProperties pdp = ProviderDataProperties.getProviderData();
            ret = pdp.getProperty(USERDEF_INSTALLDATE, null);
        } catch (WBEMException we) {
            mLogger.log(Level.SEVERE, "Failure getting InstallDate", we);
        }
        
        return ret;
    }

    /**
     * Get property from properties file.
     * @param propName
     * @param defaultValue
     * @return the property value or defaultValue
     */
    private String getProperty(String propName, String defaultValue) {
        return mProps.getProperty(propName, defaultValue);
    }
    
    /**
     * Set install date and save it in the provider data properties.
     * @param installDate
     */
    public void setInstallDate(CIMDateTime installDate) {
        // A null date is ignored. Save failures are logged, not thrown.
        if (null != installDate) {
            
            try {
                ProviderDataProperties pdp = ProviderDataProperties.getProviderData();
                pdp.addOrUpdateProperty(USERDEF_INSTALLDATE, installDate.toString());
                pdp.saveProperties();
            } catch (WBEMException we) {
                mLogger.log(Level.SEVERE, "Failure updating InstallDate", we);
            }
            
        }
    }
}
