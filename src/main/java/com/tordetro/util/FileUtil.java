/*
 * Reads the monitor's settings from two properties files, whose paths are taken from
 * Constants.CONFIG_FILE and Constants.SSL_CONFIG_FILE at each call. Every getter hands a file and
 * a key to getProperty, which loads the whole file again and keeps nothing between calls, so a
 * changed path or edited file is seen at the next call. A missing key or an unreadable file makes
 * a getter return null, except isSawsUnderMaintenance, which turns that into false.
 */
package com.tordetro.util;

import com.tordetro.starter.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtil
{
    private static final Logger logger = LogManager.getLogger(FileUtil.class);

    public static String getPort()
    {
        return getProperty(Constants.CONFIG_FILE, "port");
    }

    public static boolean isSawsUnderMaintenance()
    {
        // Only "true" in any letter case counts; a null from a missing key or unreadable file
        // gives false, so SAWS is then treated as not under maintenance.
        return "true".equalsIgnoreCase(getProperty(Constants.CONFIG_FILE, "under_maintenance"));
    }

    public static String getRestartScript()
    {
        return getProperty(Constants.CONFIG_FILE, "restart_script");
    }

    public static String getSmtpHost()
    {
        return getProperty(Constants.CONFIG_FILE, "smtp_host");
    }

    public static String getSmtpPort()
    {
        return getProperty(Constants.CONFIG_FILE, "smtp_port");
    }

    public static String getEmailFrom()
    {
        return getProperty(Constants.CONFIG_FILE, "email_from");
    }

    public static String getEmailTo()
    {
        return getProperty(Constants.CONFIG_FILE, "email_to");
    }

    /**
     * Returns the raw string, null included; unlike isSawsUnderMaintenance it is not turned into a
     * boolean here.
     */
    public static String getIsCASigned()
    {
        return getProperty(Constants.SSL_CONFIG_FILE, "is_ca_signed");
    }

    public static String getKeystoreFilePath()
    {
        return getProperty(Constants.SSL_CONFIG_FILE, "keystore_file_path");
    }

    public static String getKeystorePassword()
    {
        return getProperty(Constants.SSL_CONFIG_FILE, "keystore_password");
    }

    /**
     * Reads the file at each call, so that a change made while the monitor runs counts at its next check.
     * A file that cannot be read leaves every value unset.
     */
    private static String getProperty(String fileName, String key)
    {
        Properties props = new Properties();
        try (InputStream input = Files.newInputStream(Paths.get(fileName)))
        {
            props.load(input);
        }
        catch (IOException e)
        {
            logger.error("Unable to read " + fileName + ": " + e);
        }
        // An absent key gives null just as an unreadable file does, so callers cannot tell the two
        // apart from the result.
        return props.getProperty(key);
    }
}
