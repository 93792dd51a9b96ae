package com.ws.wbem.jserver.profiles.ws.wbemserver;

import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * Provider of the identities the third-party security plug-ins keep (WS_Identity): they are read
 * from the repository, and CurrentlyAuthenticated is stored back when a user logs in.
 */
public class IdentityProvider extends GenericReadOnlyProvider
{
    @Override
    public void modifyInstance(CIMInstance ci, String[] propertyList)
        throws WBEMException
    {
        mInternalProvider.modifyInstance(ci, propertyList);
    }
}
