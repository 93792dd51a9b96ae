/*
 * Shared constants for TR log output: numeric log levels with their printed labels, relative
 * directory and file names, and default sizes. Paths are plain strings joined with the running
 * platform's separator, so nested ones resolve by concatenation. For example, DKC_LOG_FILE_DIR
 * becomes SUPERVISOR/system/log on a '/' platform. Fields declared in an interface are implicitly
 * public, static and final, so implementing or importing it exposes all of them.
 */
package lanvivan.trlog.utility.com;

import java.io.File;

public interface TRLogConst {

	//ログ出力レベル
	/** LOG_LEVEL_ERROR */
	public static final int LOG_LEVEL_ERROR = 0;
	/** LOG_LEVEL_WARNING */
	public static final int LOG_LEVEL_WARN = 1;
	/** LOG_LEVEL_INFO*/
	public static final int LOG_LEVEL_INFO  = 2;
	/**
	 * Value 3 comes right after the three levels 0 to 2, and LEVEL_ILLEGAL is its printed text.
	 */
	public static final int LOG_LEVEL_ILLEGAL  = 3;

	/**
	 * File.separator is fixed when the JVM starts ('/' on Unix, '\' on Windows), so every path
	 * below uses the separator of the machine it runs on.
	 */
	public static final String PATH_SEPARATOR = File.separator;

	//共通
	/** 空文字列 */
	public static final String SJ_EMPTY = "";

	//ログ出力
	/** DEFAULT_LOG_STR */
	public static final String DEFAULT_LOG_STR = "-";
	/** LOG_STR_LENGTH_MAX */
	public static final int LOG_STR_LENGTH_MAX = 256;

	//コンフィグファイル
	/** SN_BASE_STR */
	public static final String SN_BASE_STR = "DKC200";
	/** SUPERVISOR */
	public static final String SUPERVISOR_DIR = "SUPERVISOR";
	/**
	 * Resolves to "system/log" on a '/' platform; SUPER_LOG_FILE_DIR reuses it, and
	 * DKC_LOG_FILE_DIR prefixes it with SUPERVISOR_DIR.
	 */
	public static final String LOG_DIR = "system" + PATH_SEPARATOR + "log";
	public static final String LOG_PREFIX = "system";
	public static final String TRLOG_DIR = "TRLog";
	public static final String LOGGING_PROPERTIES = "TRLog.properties";

	//ロックファイル
	public static final String FILE_UNDER_BAR = "_";
	/** TRLogファイル */
	public static final String LOG_FILE_EXT = ".log";
	/** 世代管理番号 */
	public static final String LOG_ROTATE_NUM = "%g";
	/** ロックファイル */
	public static final String LOCK_FILE_EXT = ".lck";

	/** Mapp と MLOC のJavaパスの相対パス */
	public static final String JAVA_HOME = "OSS" + PATH_SEPARATOR+ "openjdk11" + PATH_SEPARATOR + "bin" + PATH_SEPARATOR + "java";

	/** サプレーザー⇒MLOC,Mapp */
	public static final int SUPER_TO_MAPP = 2;
	/** DKC⇒MLOC(,Mapp) */
	public static final int DKC_TO_MAPP = 3;
	/** DKC⇒サプレーザー,(WEB管理コンソール) */
	public static final int DKC_TO_WK = 2;

	/** Jarファイル名 */
	public static final String JAR_FILE_NAME = "JSanTRLog.jar";
	/** SuperのJarファイルパス */
	public static final String SUPER_JAR = TRLOG_DIR + PATH_SEPARATOR + "lib" + PATH_SEPARATOR + JAR_FILE_NAME;
	/** Superのコンフィグファイルディレクトリ */
	public static final String SUPER_CNF_FILE_DIR = TRLOG_DIR + PATH_SEPARATOR + "cnf";
	/** Superのロックファイルディレクトリ */
	public static final String SUPER_LOCK_FILE_DIR = TRLOG_DIR + PATH_SEPARATOR + "tmp";
	/** Superのログ出力ファイルディレクトリ */
	public static final String SUPER_LOG_FILE_DIR = LOG_DIR;
	/** DKCのコンフィグファイルディレクトリ */
	public static final String DKC_CNF_FILE_DIR = "san" + PATH_SEPARATOR + "SN2" + PATH_SEPARATOR + "SN2Files" + PATH_SEPARATOR + "data" + PATH_SEPARATOR + "base" + PATH_SEPARATOR + "setting" + PATH_SEPARATOR + "trlog";
	/** DKCのロックファイルディレクトリ */
	public static final String DKC_LOCK_FILE_DIR = SUPERVISOR_DIR + PATH_SEPARATOR + SUPER_LOCK_FILE_DIR;
	/** DKCのログ出力ファイルディレクトリ */
	public static final String DKC_LOG_FILE_DIR = SUPERVISOR_DIR + PATH_SEPARATOR + SUPER_LOG_FILE_DIR;
	/** DKCのJARファイルパス */
	public static final String DKC_JAR = "san" + PATH_SEPARATOR + "libs" + PATH_SEPARATOR + JAR_FILE_NAME;

	public static final String LOG_START = "[";
	public static final String LOG_END = "]";
	public static final String LEVEL_ERR = "ERROR";
	/**
	 * WARN and INFO carry a trailing space so that all three level labels are five characters
	 * wide, the same as "ERROR", which keeps columns aligned.
	 */
	public static final String LEVEL_WARN = "WARN ";
	public static final String LEVEL_INFO = "INFO ";
	public static final String LEVEL_ILLEGAL = "Parameter Error(Log Level)";
	public static final String PE_APP = "Parameter Error(Application Name)";

	public static final int DKC_ID_NUMBERS = 6;   // 6桁
	public static final int COUNT_DEFAULT = 10;
	/**
	 * 1*1024*1024 = 1,048,576, well within int range.
	 */
	public static final int LIMIT_DEFAULT = 1*1024*1024;
	public static final String DEBUG_MODE = "TR_DebugMode";
	public static final String SN_BASE_PATH = "SN_BasePath";
	public static final String CMN_BASE_PATH = "Cmn_BasePath";

}
