/*
 * Checks whether SAWS answers its health URL over HTTPS and reports the HTTP status.
 * isSAWSUpAndRunning builds the URL from the configured port. pingSAWS then picks a path by the
 * CA-signed setting: a CA-signed server goes to TLSHttpsRequestor.executeGet, and any other goes
 * to executeGetRequest, which builds a client for each call from the configured keystore. Both
 * paths return 500 when the request throws, so a caller sees any failure as a non-200 code.
 * getRequestConfig is shared by both paths and sets their timeouts in milliseconds.
 */
package com.tordetro.starter;

import com.tordetro.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpsRequestor
{
    private static final Logger logger = LogManager.getLogger(HttpsRequestor.class);

    /**
     * Returns true only for a 200 response; any other code counts as down, including the 500 that
     * both request paths return on an exception.
     */
    public static boolean isSAWSUpAndRunning()
    {
        logger.info("Ping SAWS....");
        System.out.println("Pinging SAWS");

        String port = FileUtil.getPort();
        port = ((port == null || port.isBlank()) ? "8183" : port);
        // String.replace swaps every occurrence of the literal "port" in the template, and it
        // appears once in SAWS_URL, so a new template must not use that word anywhere else.
        String pollingURL = Constants.SAWS_URL.replace("port", port);
        // Only a case-insensitive "True" selects the CA-signed path; null or any other text
        // selects the keystore path.
        boolean isCASigned = "True".equalsIgnoreCase(FileUtil.getIsCASigned());

        logger.info(pollingURL);
        // Empty arrays mean no query parameters are added on either path.
        int respCode = pingSAWS(isCASigned, pollingURL, new Object[]{}, new Object[]{});

        if (respCode == 200)
        {
            return true;
        }
        return false;
    }

    /**
     * Builds a new client on every call, with a TLS strategy that uses the keystore-based context;
     * the caller owns the client and must close it, as executeGetRequest does with
     * try-with-resources.
     */
    private static CloseableHttpClient getCloseableHttpClient() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        SSLContext sslContext = getSSLContext();
        // Create a TLS strategy
        DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext);
        // Create a connection manager with the TLS strategy
        PoolingHttpClientConnectionManager connManager = PoolingHttpClientConnectionManagerBuilder
                .create()
                .setTlsSocketStrategy(tlsStrategy)
                .build();
        // Build the HTTP client with the connection manager
        return HttpClients.custom()
                .setConnectionManager(connManager)
                .build();
    }

    /**
     * The two arrays are parallel: the entry at index i of parametersName names the value at index
     * i of parameterValues.
     */
    public static int pingSAWS(boolean isCASignedSSL, String url, Object[] parameterValues, Object[] parametersName)
    {
        return isCASignedSSL ? TLSHttpsRequestor.executeGet(url, parameterValues, parametersName) : executeGetRequest(url, parameterValues, parametersName);
    }

    /**
     * One value in milliseconds bounds both the wait for a pooled connection and the wait for the
     * response; callers pass PERIODIC_INTERVAL * 1000, which is 30000 ms, so each of those waits
     * is capped at 30 seconds.
     */
    public static RequestConfig getRequestConfig(int requestTimeout)
    {
        return RequestConfig.custom().setConnectionRequestTimeout(Timeout.ofMilliseconds(requestTimeout)).setResponseTimeout(Timeout.ofMilliseconds(requestTimeout)).build();
    }

    /**
     * Returns the server's status code, or 500 if building the URI, creating the client or
     * executing the request throws.
     */
    public static int executeGetRequest(String url, Object[] parameterValues, Object[] parametersName)
    {
        disableCertificateValidation();
        logger.info("Polling ........." + url);

        // 500 stays the result whenever an exception is caught, and isSAWSUpAndRunning treats that
        // as down.
        int responseCode = 500;
        try
        {
            URIBuilder uriBuilder = new URIBuilder(url);
            // Parameters are added only when values exist; each name is read at the same index as
            // its value, so parametersName must be at least as long as parameterValues.
            if (parameterValues != null && parameterValues.length > 0)
            {
                for (int i = 0; i < parameterValues.length; i++)
                {
                    uriBuilder.addParameter(parametersName[i].toString(), parameterValues[i].toString());
                }
            }
            URI requestUri = uriBuilder.build();

            // The host and the request line are split because executeOpen takes the target host
            // separately; URI.getPort returns -1 when the URI has no explicit port.
            HttpHost targetHost = new HttpHost(requestUri.getScheme(), requestUri.getHost(),  requestUri.getPort());
            // Rebuilds the path plus the query, for example /webservice/isSawsup?a=1, or just the
            // path when no query was added.
            HttpGet httpGet = new HttpGet(requestUri.getPath() + (requestUri.getQuery() != null ? "?" + requestUri.getQuery() : ""));

            httpGet.setConfig(getRequestConfig(Constants.PERIODIC_INTERVAL * 1000));
            // The client and the response are both closed when the block exits, so each check
            // opens and releases its own connection pool.
            try (CloseableHttpClient httpClient = getCloseableHttpClient(); ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet, null))
            {
                responseCode = response.getCode();
                logger.info("Request Complete .........");
            }
        } catch (Exception e)
        {
            logger.error("Exception while executing GET request: ", e);
        }
        return responseCode;
    }


    /**
     * Reads the keystore path and password from configuration on every call; if the password is
     * null, toCharArray throws, and executeGetRequest catches that and reports 500.
     */
    private static SSLContext getSSLContext() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        // Load a custom keystore
        // Create an SSL context

        return SSLContexts.custom()
                .loadTrustMaterial(new File(FileUtil.getKeystoreFilePath()), FileUtil.getKeystorePassword().toCharArray(), new TrustAllStrategy())
                .build();
    }

    /**
     * method to disable certificate validation
     */
    public static void disableCertificateValidation()
    {
        /*
         * Create a trust manager that does not validate certificate chains
         */
        TrustManager[] trustAllCerts = new TrustManager[]
        {
                new X509TrustManager()
                {
                    @Override
                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return new X509Certificate[0];
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType)
                    {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType)
                    {
                    }
                }
        };
        /*
         * Create host name verifier that verifies all host names
         */
        HostnameVerifier hv = new HostnameVerifier()
        {
            @Override
            public boolean verify(String hostname, SSLSession session)
            {
                return true;
            }
        };
        try
        {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
        } catch (Exception e)
        {
        }
    }
}
