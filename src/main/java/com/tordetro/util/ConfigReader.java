/*
 * Loads two properties files once, when the class is initialized, and derives a ping URL from
 * them. Each file is read from the working directory first and from the classpath only if that
 * read fails. Getters return defaults when a key is absent or empty. getPingUrl combines getDomain
 * and getPort, and leaves out the port when the domain already ends with one.
 */
package com.tordetro.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Pattern;

public class ConfigReader {
    private static final String SSL_CONFIG_FILE = "ssl_config.properties";
    private static final String APP_CONFIG_FILE = "configuration.properties";
    private static final String DEFAULT_DOMAIN = "localhost";
    private static final String DEFAULT_PORT = "8080";

    /**
     * Filled once by the static block; if a file cannot be loaded its object stays empty, so the
     * getters return their defaults.
     */
    private static Properties sslProps = new Properties();
    private static Properties appProps = new Properties();

    static {
        loadProperties();
    }

    private static void loadProperties() {
        loadProperty(sslProps, SSL_CONFIG_FILE);
        loadProperty(appProps, APP_CONFIG_FILE);
    }

    private static void loadProperty(Properties props, String fileName) {
        String currentDir = System.getProperty("user.dir");
        String filePath = Paths.get(currentDir, fileName).toString();

        // Any IOException here, including a missing file, sends control to the classpath attempt
        // below.
        try (InputStream input = Files.newInputStream(Paths.get(filePath))) {
            props.load(input);
            System.out.println("Loaded properties from: " + filePath);
        } catch (IOException ex) {
            // Fall back to the classpath when the file is not in the working directory
            try (InputStream input = ConfigReader.class.getClassLoader().getResourceAsStream(fileName)) {
                if (input != null) {
                    props.load(input);
                    System.out.println("Loaded properties from classpath: " + fileName);
                } else {
                    System.err.println("Unable to find " + fileName);
                }
            } catch (IOException e) {
                System.err.println("Error loading " + fileName + ": " + e.getMessage());
            }
        }
    }

    public static String getDomain() {
        String domain = sslProps.getProperty("domain_name");
        if (domain == null || domain.isEmpty()) {
            return DEFAULT_DOMAIN;
        }
        return domain.replaceFirst("^(https?://)", "");
    }

    public static String getPort() {
        String port = appProps.getProperty("port");
        return (port == null || port.isEmpty()) ? DEFAULT_PORT : port;
    }

    public static String getPingUrl() {
        String domain = getDomain();
        String port = getPort();
        
        // The domain already carries its own port
        if (Pattern.matches(".*:\\d+$", domain)) {
            return String.format("https://%s/webservice/isSawsup", domain);
        }
        
        return String.format("https://%s:%s/webservice/isSawsup", domain, port);
    }

    public static void main(String[] args) {
        System.out.println("Ping URL: " + getPingUrl());
    }
}
