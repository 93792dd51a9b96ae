/*
 * Sets up a named java.util.logging logger to write to its own rotating set of log files, using
 * the directory, file count, file size and level from the server trace properties. The constructor
 * does all the work and keeps no state. Missing settings fall back to 10 files of 256000 bytes at
 * INFO.
 */
package com.elbelio.smi.cache;

import com.ws.wbem.jserver.JServerTraceProperties;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceManager{
    final private static Integer NUMFILES = 10;
    final private static Integer FILESIZE = 256000;
    final private static String LOGEXT = ".log";

    TraceManager(final String loggerName, final String logFileNamePrefix){
        FileHandler mLogFileHandle = null;
        try{
            final String pDir = JServerTraceProperties.getLogFileDirectory();
            final String pNumFiles = JServerTraceProperties.getNumberOfLogs();
            final String pFileSize = JServerTraceProperties.getMaxLogFileSize();
            final Level pLevel = JServerTraceProperties.getLogLevel();

            int numFiles = NUMFILES;
            int fileSize = FILESIZE;
            // A count or size that does not parse as an integer is ignored and the default stays,
            // so "abc" still gives 10 files.
            if(null != pNumFiles){
                try{numFiles = new Integer(pNumFiles);}catch(final Throwable e){}
            }
            if(null != pFileSize){
                try{fileSize = new Integer(pFileSize);}catch(final Throwable e){}
            }
            final Logger mLog = Logger.getLogger(loggerName);
            // Parent handlers are turned off before the file handler exists, which is why the
            // catch block turns them back on if any step below throws.
            mLog.setUseParentHandlers(false);
            String dir;
            if(null != pDir){
                if(pDir.endsWith(File.separator)){
                    dir = pDir;
                }else{
                    dir = pDir + File.separator;
                }
            }else{
                dir = "";
            }
            // FileHandler replaces %g with the rotation number, so prefix "trace" in directory
            // "/logs" with defaults gives /logs/trace0.log through /logs/trace9.log; with no
            // directory the path is relative.
            final String fileName = dir + logFileNamePrefix + "%g" + LOGEXT;
            mLogFileHandle = new FileHandler(fileName, fileSize, numFiles);
            if(null != pLevel){
                mLog.setLevel(pLevel);
            }else{
                mLog.setLevel(Level.INFO);
            }

            mLogFileHandle.setFormatter( new HitachiTraceFormatter() );
            mLog.addHandler(mLogFileHandle);
        }catch(final Exception e){
            // Too early to trace; records go to the parent loggers' handlers instead
            Logger.getLogger(loggerName).setUseParentHandlers(true);
        }
    }
}
