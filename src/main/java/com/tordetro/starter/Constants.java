/*
 * Holds the shared settings: two property-file paths, the health-check URL whose "port"
 * placeholder is filled in at call time, and scheduling periods in seconds.
 */
package com.tordetro.starter;

public class Constants {
    public static String			CONFIG_FILE            		= "./configuration.properties";
    public static String			SSL_CONFIG_FILE            	= "./ssl_config.properties";
    
    public static String            SAWS_URL            		= "https://localhost:port/webservice/isSawsup"; 
    
    public static Integer           INITIAL_DELAY			 	= 30;
    public static Integer           PERIODIC_INTERVAL 			= 30;
}
