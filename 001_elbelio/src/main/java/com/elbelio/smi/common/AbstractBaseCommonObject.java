/*
 * Base for serializable objects keyed by a serial number string. Equality and hashing look only at
 * that serial and the exact runtime class, and subclasses inherit two named java.util.logging
 * loggers. Subclasses pass the serial through the constructor and may replace it through the
 * protected setter.
 */
package com.elbelio.smi.common;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Root class for the provider's cached objects, identified by the device serial number.
 */

public abstract class AbstractBaseCommonObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String serialNumber;

    /**
     * These are static, so every subclass instance writes to the same two loggers.
     */
    protected static final Logger cacheLogger	 = Logger.getLogger("com.elbelio.smis.logger.cache");
    protected static final Logger providerLogger = Logger.getLogger("com.elbelio.smis.logger.provider");


    protected AbstractBaseCommonObject(String deviceSerialNumber)
    {
    	setSerialNumber(deviceSerialNumber);
    }

    @Override
	public boolean equals(Object obj)
    {
    	if (this == obj)
    		return true;
    	if (obj == null)
    		return false;
    	// Classes must match exactly, so an instance of one subclass never equals an instance of
    	// another class, even with the same serial number.
    	if (getClass() != obj.getClass())
    		return false;
    	AbstractBaseCommonObject other = (AbstractBaseCommonObject) obj;
    	if (serialNumber == null)
    	{
    		if (other.serialNumber != null)
    			return false;
    	}
    	else if (!serialNumber.equals(other.serialNumber))
    		return false;
    	return true;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber()
    {
        return serialNumber;
    }

    @Override
	public int hashCode()
    {
    	final int prime = 31;
    	int result = 1;
    	// A null serial hashes to 31, which matches equals treating two null serials as equal.
    	result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
    	return result;
    }

    /**
     * @param deviceSerialNumber the serialNumber to set
     */
    protected void setSerialNumber(String deviceSerialNumber)
    {
    	// Changing the serial while the object sits in a hash-based collection changes its hash
    	// code.
    	this.serialNumber = deviceSerialNumber;
    }

    @Override
	public String toString()
    {
    	StringBuilder builder = new StringBuilder();
    	builder.append("AbstractBaseCommonObject [serialNum=");
    	builder.append(serialNumber);
    	builder.append("]");
    	return builder.toString();
    }
}
