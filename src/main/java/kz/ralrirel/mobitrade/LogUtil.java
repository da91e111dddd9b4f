package kz.ralrirel.mobitrade;

import android.util.Log;

public class LogUtil {

	private static final  String DEFAULT_LOG_TAG = "MobiTrade";

	public static enum LOG_LEVEL {
		
		/************************************************************
		 * enum to maintain the debugging Levels to used when logging
		 * 
		 * Various Levels are: 1. DEBUG 2. WARN 3. INFO 4. VERBOSE 5.
		 * ERROR
		 * 
		 *************************************************************/
		
		DEBUG, WARN, INFO, VERBOSE, ERROR
	}

	public static void log(String logMessage,String tag,String simpleName,int lineNumber){
		log(tag+":"+simpleName+":"+lineNumber+"-"+logMessage);
	}
	
	public static void log(String logMessage) {
		/************************************************************
		 * method to print logs at debug level.
		 * 
		 * @param logMessage
		 * 			String containing the log message to be displayed
		 * 
		 *************************************************************/
		
		Log.d(DEFAULT_LOG_TAG, logMessage);
	}
	
	public static void log(String tag,String logMessage) {
		/************************************************************
		 * method to print logs at debug level.
		 * 
		 * @param logMessage
		 * 			String containing the log message to be displayed
		 * 
		 *************************************************************/
		
		Log.d(tag, logMessage);
	}

	public static void log(String logMessage, LOG_LEVEL level) {
		/************************************************************
		 * method to print logs.
		 * 
		 * @param logMessage
		 * 			String containing the log message to be displayed
		 * 
		 * @param level
		 * 			enum indicating the type of message to be displayed while
		 * logging
		 * 
		 *************************************************************/

		if (level.equals(LOG_LEVEL.DEBUG)) {
			Log.d(DEFAULT_LOG_TAG, logMessage);
		} else if (level.equals(LOG_LEVEL.ERROR)) {
			Log.e(DEFAULT_LOG_TAG, logMessage);
		} else if (level.equals(LOG_LEVEL.INFO)) {
			Log.i(DEFAULT_LOG_TAG, logMessage);
		} else if (level.equals(LOG_LEVEL.VERBOSE)) {
			Log.v(DEFAULT_LOG_TAG, logMessage);
		} else if (level.equals(LOG_LEVEL.WARN)) {
			Log.w(DEFAULT_LOG_TAG, logMessage);
		}
	}

	// Logging is always on; the flag is ignored.
	public static void setLogFlag(boolean logFlag) {
	}

}
