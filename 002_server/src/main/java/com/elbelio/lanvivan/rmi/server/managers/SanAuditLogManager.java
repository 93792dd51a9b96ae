/*
 * Loads audit log definitions, which are JSON documents keyed by their id, into a static map and
 * starts one audit thread per serviced request. initialize first reads the definitions packaged
 * under define/define_auditlog on the classpath, from a jar or a plain folder. When the debug
 * property is true, it also reads the define_auditlog folder in the working directory, and that
 * result replaces the packaged map. startThread looks up a definition by the id of the called
 * interface's request template and passes it to a new SanAuditLog.
 */
package com.elbelio.lanvivan.rmi.server.managers;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.rmi.SanInterface;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.server.SanRemoteObject;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.lanvivan.util.SanLogger;
import com.elbelio.lanvivan.util.SanProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 *	<P>
 *	監査ログ定義を読み込み、SanAuditLogスレッドを生成する。<BR>
 *	SanAuditLogのイニシャライザを呼び出す。
 *	</P>
 */
public class SanAuditLogManager
{
	/////////////////////////////////////////////////////////////////////////////////
	// variables
	// null-reference in initialize()
	protected static Logger logger; // rmi program log
	protected static SanRemoteObject robj;
	/**
	 * Shared by all instances because it is static; each read method builds a fresh map and swaps
	 * it in at the end rather than adding to the current one.
	 */
	protected static HashMap<String,SanData> auditLogs;
	protected static SanProperties settingProperties;

	/////////////////////////////////////////////////////////////////////////////////
	// constants
	/**
	* <P>
    * ログ定義ディレクトリ名
    * </P>
	*/
	public static final String DIRECTORY_AUDITLOG = "define_auditlog";

	/////////////////////////////////////////////////////////////////////////////////
	// public functions

	/**
	*	<P>
	*	AuditLogID からログフォーマットを取得したいときに利用する。<BR>
	*	</P>
	*	@return ログ情報が入ったHashMap
	*
	*	@see SanAuditLog
	*/
	public HashMap<String,SanData> getAuditLogs()
	{
		return auditLogs;
	}

	public void initialize()
	{
		logger = SanRmiServer.getLogger();
		robj = SanRmiServer.getRemoteObject();
		settingProperties = SanRmiServer.getSettingProperties();
		
		readAuditLogs();

		// Boolean.valueOf yields false for a missing property. If the folder is absent, the
		// packaged map is kept; if it exists, its map replaces the packaged one entirely, so
		// packaged definitions that are not also in the folder are dropped.
		if ( Boolean.valueOf(settingProperties.getProperty(
			 "com.elbelio.lanvivan.define.debug")) )
			readAuditLogs(new File(DIRECTORY_AUDITLOG));

		SanAuditLog.initialize();
	}

	/**
	*	<P>
	*	Requestに対応するログ定義を取得し、SanAuditLogスレッドを開始する。<BR>
	*	</P>
	*	@param si サービス関数の呼出しに利用したSanInterfaceオブジェクト
	*	@param generalParameter グローバルな設定パラメータ
	*
	*	@see SanAuditLog
	*/
	public void startThread(
		SanInterface si,
		SanData      generalParameter,		
		SanRequest   request,
		SanResponse  response)
		throws SanDataException
	{
		// The definition passed on is null when no file has this id. A new thread is started on
		// every call.
		SanRequest saniface = si.getRequest().clone();
		new SanAuditLog(si, generalParameter, request, response,
			auditLogs.get(saniface.id())).start();
	}
	
	public void readAuditLogs(File filepath)
	{
		// Reads only the top level of the folder and skips subfolders and names not ending in
		// .json; a file that fails to parse is logged and skipped. When two files share an id, the
		// one read last wins, and listFiles gives no fixed order.
		if (filepath == null) return;

		File[] files = filepath.listFiles();
		if (files == null) return;
		
		HashMap<String,SanData> map = new HashMap<String,SanData>();

		for(File file : files) {
			String fileName = file.getName();
			if ( file.isFile() && fileName.endsWith(".json") ) {
				logger.info(String.format("data=%s", fileName));
				SanData sd = null;
				try {
					sd = SanDataUtility.readDataFromJSON(file);
					map.put(sd.id(), sd);
				} catch ( SanDataException e ) {
					logger.warning(SanLogger.getStackTrace(e));
				}
			}
		}
		
		auditLogs = map;
	}

	/**
	*	<P>
	*	JAR内の監査ログ格納ディレクトリに存在する、
	*	監査ログ設定ファイル一覧を読み込む
	*	</P>
	*
	*/
	public void readAuditLogs()
	{
		HashMap<String,SanData> map = new HashMap<String,SanData>();
		
		JarFile jarFile = null;
		try {
			// Resolved through the class loader, so the same path works whether the classes are
			// packaged in a jar or run from a folder.
			URL url = getClass().getClassLoader().getResource("define/"+DIRECTORY_AUDITLOG+"/");
			URLConnection connection = url.openConnection();
			// classes run from a folder (not a jar): read the folder
			if ( ! (connection instanceof JarURLConnection) ) {
				// The finally block still runs after this return; jarFile is null there, so
				// nothing is closed, and auditLogs stays as the folder reader set it.
				readAuditLogs(new File(URI.create(url.toString())));
				return;
			}
			jarFile = ((JarURLConnection)connection).getJarFile();
			
			// jar内のリソースを列挙し、ループさせる
			Enumeration<JarEntry> em = jarFile.entries();
			while(em.hasMoreElements())
			{
				JarEntry entry = (JarEntry)em.nextElement();

				// discard directory
				if ( entry.isDirectory() ) continue;
				// Filters on the whole entry name, so any .json entry whose path contains
				// define_auditlog anywhere is taken, not only those under define/define_auditlog.
				if ( ! entry.getName().contains(DIRECTORY_AUDITLOG) )
					continue;
				
				if ( entry.getName().endsWith(".json") )
				{
					InputStream is =
						getClass().getClassLoader().getResourceAsStream(entry.getName());
					
					logger.info(entry.getName());
					SanData sd = null;
					// One parse or IO failure ends the loop: later entries are not read, but the
					// entries read so far are still published below.
					sd = SanDataUtility.readDataFromJSON(is, entry.getName());
					map.put(sd.id(), sd);
				}
			}
		} catch ( SanDataException e ){
			logger.warning(SanLogger.getStackTrace(e));
		} catch ( IOException e ){
			logger.warning(SanLogger.getStackTrace(e));
		} finally {
			try {
				if ( jarFile != null ) jarFile.close();
			} catch ( IOException e ){
				logger.warning(SanLogger.getStackTrace(e));
			}
			
		}

		auditLogs = map;
	}
}
