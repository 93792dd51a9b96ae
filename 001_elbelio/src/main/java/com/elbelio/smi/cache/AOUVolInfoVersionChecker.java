/*
 * Reacts to thin-provisioning configuration changes on one storage device. The constructor
 * registers the checker with CacheUpdater under THIN_PROVISION, and CacheUpdater then hands
 * checkVersionDetails the current and previous version leaves. When the AOU leaf's generation or
 * summary version has moved, the device's AOU volume data is recached through
 * DeviceNumberAOUProcessor, using the RMI mapping for the serial number. Failures while recaching
 * are logged and not rethrown.
 */
package com.elbelio.smi.cache;

import com.elbelio.smi.common.DeviceNumberAOUProcessor;
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.RemoteException;
import java.util.logging.Level;

import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_AOUVerAllLDEV;
import lanvivan.common.Robj_interface_VerLeaf;
import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.SANRmiException;

public class AOUVolInfoVersionChecker extends AbstractVersionChecker
{
    private Robj_interface_AOUVerAllLDEV prior;

    protected AOUVolInfoVersionChecker(String serialNum)
    {
        super(serialNum);
        // Registration follows super(), so the serial number has already been checked as non-null
        // by the time CacheUpdater holds this checker.
        CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.THIN_PROVISION, this);
    }

    @Override
    public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren, Robj_interface_VerLeaf[] prevChildren)
    {
        boolean shouldUpdate = false;
        // Element 0 of both arrays must be the AOU all-LDEV leaf; an empty array, or another leaf
        // type there, throws before anything is compared.
        Robj_interface_AOUVerAllLDEV current = (Robj_interface_AOUVerAllLDEV)currentChildren[0];
        prior = (Robj_interface_AOUVerAllLDEV)prevChildren[0];

        //check the generation
        if(current.getNVer() != prior.getNVer())
        {
            mLogger.info("Detected change in AOU Volume Info");
            shouldUpdate = true;
        }
        else if(prior.getNSummaryVer() != current.getNSummaryVer())
        {
            mLogger.info("Detected change in AOU Volume Info");
            shouldUpdate = true;
        }
        if (shouldUpdate)
        {
            try
            {
                DeviceNumberAOUProcessor.cache(RMIObjectMapping.getRMIObjectMapping(getSerialNumber()), true);
            }
            catch (RemoteException | GetRmiException | SANRmiException | WBEMException e)
            {
                mLogger.log(Level.SEVERE, "Error getting AOU Vol Info from "+ getSerialNumber(), e);
            }
        }
    }
}
