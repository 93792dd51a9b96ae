/*
 * One thread is created for each audited call, carrying the API's audit definition; initialize
 * sets the shared static logger once for all of them. If the definition is null, or if initialize
 * failed or was never called, run writes nothing.
 */
package com.elbelio.lanvivan.rmi.server.managers;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanInterface;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.lanvivan.util.SanLogger;

import java.io.IOException;
import java.util.logging.Logger;

/**
 *	<P>
 *	Writes the audit record of one call to log/audit&lt;n&gt;.log, one line:
 *	Category,user,client address,API,Message,result (ErrorCode). A call whose API has no audit
 *	definition writes none.
 *	</P>
 */
public class SanAuditLog extends Thread
{
	protected static Logger auditLogger;

	protected SanInterface si;
	protected SanData generalParameter;
	protected SanRequest request;
	protected SanResponse response;
	protected SanData definition;

	public static void initialize()
	{
		try {
			auditLogger = SanLogger.getLogger(SanRmiServer.getSettingProperties(),
				SanAuditLog.class.getCanonicalName(), "log", "audit");
			// Keeps audit lines out of the server's own log.
			auditLogger.setUseParentHandlers(false);
		} catch ( SecurityException | IOException e ) {
			SanRmiServer.getLogger().severe(SanLogger.getStackTrace(e));
		}
	}

	public SanAuditLog(SanInterface si, SanData generalParameter, SanRequest request,
		SanResponse response, SanData definition)
	{
		this.si = si;
		this.generalParameter = generalParameter;
		this.request = request;
		this.response = response;
		this.definition = definition;
	}

	@Override
	public void run()
	{
		if ( definition == null || auditLogger == null ) return;
		try {
			SanObject accountInfo = generalParameter.getObj("AccountInfo");
			// Falls back to the request's UserName when AccountInfo has none; if both are missing,
			// the line shows "null".
			Object user = accountInfo != null && accountInfo.getMember("UserName") != null
				? accountInfo.getMember("UserName") : request.getMember("UserName");
			int errorCode = response.errorCode();
			// Example: error code 0 is written as "Normal end(0)" and error code 2 as "Abnormal
			// end(2)".
			auditLogger.info(String.format("%s,%s,%s,%s,%s,%s(%d)",
				definition.getString("Category"), user, generalParameter.getMember("ClientIP"), si.getId(),
				definition.getString("Message"), errorCode == 0 ? "Normal end" : "Abnormal end", errorCode));
		} catch ( SanDataException e ) {
			// The record is dropped and the failure is logged to the server log instead.
			SanRmiServer.getLogger().warning(SanLogger.getStackTrace(e));
		}
	}
}
