/*
 * Sets the LOG_DIR and LOG_PREFIX system properties first, so the log4j XML configuration loaded
 * afterwards can reference them.
 */
package routines;

import org.apache.log4j.xml.DOMConfigurator;

public class Logger{

public static void initLogger(String logConfigFile, String logFolderPath, String logPrefix){

		System.setProperty("LOG_DIR", logFolderPath);
		System.setProperty("LOG_PREFIX", logPrefix);
		
		DOMConfigurator.configure(logConfigFile);
	}
}
