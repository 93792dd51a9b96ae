/*
 * Base for version checkers: it keeps the device serial number, refuses null at construction, and
 * gives every subclass one shared cache logger.
 */
package com.elbelio.smi.cache;

import java.util.logging.Logger;

public abstract class AbstractVersionChecker implements VersionCheckerIF
{
    protected static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.cache");
    private final String serialNum;

    protected AbstractVersionChecker(String serialNum)
    {
        if(null == serialNum) throw new NullPointerException("Device serial number can not be null");
        this.serialNum = serialNum;
    }

	@Override
    public String getSerialNumber()
    {
        return serialNum;
    }
}
