package com.elbelio.smi.cache;

import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.rmi.SanResponse;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * A class for consolidating model specific information.
 * 
 * This class use a properties file to consolidate model specific information.
 * The properties file named "ModelInfo.properties". Key of properties is
 * product Id, and Value is a String using comma separated. In order, it has name
 * of model, model id, unique id of iSCSI, max of iSCSI port, max of FB4, and
 * max of thin pool.
 */
public final class ModelInfo {

    private static final Logger logger = Logger.getLogger("com.elbelio.smis.logger.cache");
    private String productID;
    private final String modelName;
    private final String iSCSIUnique ;
    private final int maxISCSIPort ;
    private final int maxFB4 ;
    private final short maxThinPool ;
    
    private int modelID ;
    private String productName ;
    private boolean isUnified ;
    
    
    /**
     *
     * @param rmoObj
     * @throws javax.wbem.WBEMException - if an error with connecting to ARC Agent
     */
    ModelInfo(final RMIObjectCache rmoObj)
            throws WBEMException {

        // Every failure here leaves the constructor as a WBEMException. Ones raised inside pass
        // through unchanged, and any other Throwable, such as a NumberFormatException or an
        // IOException, is wrapped with CIM_ERR_FAILED.
        try {
            Properties props = new Properties();
            final Class<? extends ModelInfo> clz = this.getClass();
            final ClassLoader clzLdr = clz.getClassLoader();
            // Builds a class-loader path with no leading slash, e.g.
            // "com/elbelio/smi/cache/ModelInfo.properties", so the file must sit beside this
            // class.
            final String resource = clz.getPackage().getName().replaceAll("\\.", "/") + "/" + clz.getSimpleName() + ".properties";

            final InputStream strm = clzLdr.getResourceAsStream(resource);

            //If we can't load the Properties from the compiled jar, something is seriously wrong
            if(null == strm){
                throw new WBEMException("could not find " + clz.getSimpleName()  + ".properties");
            }
            try {
                props.load(strm);
            } finally {
                strm.close();
            }

            SanResponse resp = rmoObj.keyValueAPI_InvokeKeyValueAPI("SANreadStorageInfo", true);

            // get ProductID from ARC
            try {
                productID = resp.getString("ProductId");
                productName = resp.getString("ProductName") ;
                isUnified =resp.getBoolean("IsUnified") ;
                
                logger.log(Level.INFO, "{0}:{1}\tProductID: {2}{1}\tProductName: {3}{1}\tisUnified: {4}",
                           new Object[]{"SANreadStorageInfo", System.lineSeparator(), productID, productName, isUnified}) ;

            } catch (SanDataException sde) {
                // Only a SanDataException from the three reads lands here, so a missing
                // ProductName or IsUnified also reports as "ProductId".
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get \"ProductId\" from SANreadStorageInfo", null, sde);
            }
            

            //If null is returned for the product ID something is wrong
            if (null == productID) {
                throw new WBEMException("SANreadStorageInfo"  + "returned null");
            }

            // get model information
            final String modelInfo ;
            {
                // The product ID from the storage must match a property key exactly, with no
                // trimming or case folding.
                modelInfo = props.getProperty(productID);
                if(null == modelInfo){
                    String msg = String.format("Unknown product ID: %s", productID) ;
                    logger.severe(msg);
                    throw new WBEMException(msg) ;
                }
            }
            logger.log(Level.FINE, "ModelInfo: {0}", modelInfo);

            // split model information
 
            /*
             * Value String format
             * [0]String modelName
             * [1]int modelID
             * [2]String iSCSIUnique
             * [3]int maxISCSIPort
             * [4]int maxFB4
             * [5]short maxThinPool
             */
            final String[] data = modelInfo.split(",");
 
            // String.split drops trailing empty fields, so a value ending in a comma yields five
            // fields and is rejected here.
            if (data.length != 6) {
                final String msg = String.format("Invalid model info format: %s", modelInfo) ;
                logger.severe(msg);
                throw new WBEMException(msg) ;
            }
            

            // Numeric fields are not trimmed, so " 4" fails parsing and is wrapped by the outer
            // catch.
            modelName = data[0] ;
            modelID = Integer.parseInt(data[1]) ;
            iSCSIUnique = data[2] ;
            maxISCSIPort = Integer.parseInt(data[3]) ;
            maxFB4 = Integer.parseInt(data[4]) ;
            // maxThinPool must fit in a short (-32768..32767), or parsing throws.
            maxThinPool = Short.parseShort(data[5]) ;
        } catch (final WBEMException we) {
            //We don't need to wrap anymore
            throw we;
        } catch (final Throwable t) {
            //Better do something with everything else
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Unable to get data from back end: " + t, null, t);
        }
    }       

    public String getiSCSIUnique() {
        return iSCSIUnique;
    }
    
    public int getMaxFB4() {
        return maxFB4;
    }

    
    public int getMaxISCSIPort() {
        return maxISCSIPort;
    }
    
    public short getMaxThinPool() {
        return maxThinPool;
    }

    protected int getModelID(){ return modelID; }

    public String getModelName() {
        return modelName;
    }

    public String getProductID() {
        return productID;
    }

    protected String getProductName() {
        return productName;
    }

    protected boolean isUnified(){
        return isUnified ;
     }

    /**
     * Only productID and modelName are shown, enough to tell instances apart in logs.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ModelInfo [productID=");
        builder.append(productID);
        builder.append(", modelName=");
        builder.append(modelName);
        builder.append("]");
        return builder.toString();
    }

}
