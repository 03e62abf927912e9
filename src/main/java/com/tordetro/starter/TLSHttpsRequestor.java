/*
 * Sends HTTPS GET and form POST requests over TLSv1.2 using the JVM's default trust store, and
 * mails an alert when a GET fails. executeGet and executePost each build a new pooled client
 * through getHttpClient and close it when done. executeGet returns the status code, or 500 on an
 * exception; executePost returns the body of a 2xx response, or null. sendErrorEmail reads the
 * recipient, the sender and the SMTP settings from configuration.
 */
package com.tordetro.starter;

import com.tordetro.util.FileUtil;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TLSHttpsRequestor
{

    private static final Logger		logger			= LogManager.getLogger(TLSHttpsRequestor.class);

    /**
     * The parameter arrays must not be null here: the loop reads parameterValues.length directly,
     * and the resulting exception is caught and returned as 500.
     */
    public static int executeGet(String url, Object[] parameterValues, Object[] parametersName)
    {
        int respCode = 500;

        try (CloseableHttpClient client = getHttpClient())
        {
            List<NameValuePair> parameters = new ArrayList<>();
            for (int i = 0; i < parameterValues.length; i++)
            {
                parameters.add(new BasicNameValuePair(parametersName[i].toString(), parameterValues[i].toString()));
            }

            // addParameters appends to any query already in url, so url?x=1 plus the name a with
            // the value 2 gives url?x=1&a=2.
            URI uri = new URIBuilder(url)
                    .addParameters(parameters)
                    .build();
            // Create a new GET request
            HttpGet request = new HttpGet(uri);
            // Uses the same 30000 ms connection-request and response timeouts as the keystore
            // path.
            request.setConfig(HttpsRequestor.getRequestConfig(Constants.PERIODIC_INTERVAL * 1000));

            logger.info("Polling: " + uri);
            // Execute the request and get the response
            ClassicHttpResponse response = client.execute(request);
            respCode = response.getCode();
        } catch (Exception exp)
        {
        	// Every exception, including timeouts and refused connections, sends an alert before
        	// it is logged, so when email_to is set, each failed check on this path produces one
        	// email.
        	sendErrorEmail(exp.getMessage(), url);
            logger.error("Exception: ", exp);
        }
        logger.info("Response Code: " + respCode);
        return respCode;
    }   
    
    /**
     * Posts the given parameters as a form and returns the response body
     * on a 2xx status, otherwise null.
     * 
     * @param url
     * @param parameterValues
     * @param parametersName
     * @return
     */
    public static String executePost(String url, List<String> parameterValues, List<String> parametersName)
    {
        String responseString = null;
        logger.info("Post request to: " + url);

        try (CloseableHttpClient client = getHttpClient())
        {
            List<NameValuePair> postParameters = new ArrayList<>();
            // Names and values are paired by index, and the loop length comes from
            // parameterValues, so parametersName needs at least as many entries.
            for (int i = 0; i < parameterValues.size(); i++)
            {
            	postParameters.add(new BasicNameValuePair(parametersName.get(i), parameterValues.get(i)));
            }
  
            HttpPost request = new HttpPost(url);
            // UrlEncodedFormEntity sends the pairs as an application/x-www-form-urlencoded body,
            // for example a=1&b=2.
            request.setEntity(new UrlEncodedFormEntity(postParameters));

            // Execute the request and get the response
            ClassicHttpResponse response = client.execute(request);
            int status = response.getCode();
            // A 3xx or error status leaves responseString null, the same result as an exception,
            // so callers cannot tell the two apart.
            if (status >= 200 && status < 300) 
            {
                HttpEntity entity = response.getEntity();
                responseString = EntityUtils.toString(entity);
                logger.info("Data posted successfully.");
            } 
            else
            {
                logger.error("Unexpected response status: " + status);
            }
        }
        catch (Exception exp)
        {
            logger.error("Exception: ", exp);
        }

        return responseString;
    }


    public static CloseableHttpClient getHttpClient() throws NoSuchAlgorithmException, KeyManagementException
    {
        // Specify the TLS protocol
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // A null trust manager array makes the context use the JVM's default trust store, so the
        // server certificate must chain to a CA that store trusts.
        sslContext.init(null, null, new SecureRandom());

        // Create a connection manager and set the SSL context
        PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
            .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create().setSslContext(sslContext).setTlsVersions("TLSv1.2").build())
            .build();
        // Allows up to 200 connections in total and per route, and rechecks a pooled connection
        // that has been idle for more than 10 seconds before reusing it.
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(200);
        connectionManager.setValidateAfterInactivity(Timeout.ofMilliseconds(10000));
        
        // The socket read timeout is 30*60*1000 = 1,800,000 ms, which is 30 minutes; GET requests
        // also set their own 30-second response timeout through getRequestConfig.
        connectionManager.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(Timeout.ofMilliseconds(30*60*1000)).build());
        
        // Build the HTTP client with the connection manager
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .build();
    }

    /**
     * Mails the failed url and error to email_to of the configuration; sends nothing when it is unset.
     * A failure to send is logged, not thrown.
     */
    public static void sendErrorEmail(String exp, String url)
    {
        String emailTo = FileUtil.getEmailTo();
        if (emailTo == null || emailTo.isBlank())
        {
            return;
        }
        try
        {
            Properties props = new Properties();
            // Properties.put rejects null values, so an unset SMTP host or port throws here; the
            // catch below logs it, and executeGet never sees it.
            props.put("mail.smtp.host", FileUtil.getSmtpHost());
            props.put("mail.smtp.port", FileUtil.getSmtpPort());

            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(FileUtil.getEmailFrom()));
            // InternetAddress.parse accepts a comma-separated list, so email_to can name several
            // recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailTo));
            message.setSubject("SAWS is not responding");
            message.setText("SAWS did not respond at " + url + "\nError: " + exp);
            // Transport.send connects to the SMTP server with the session's properties and sends
            // synchronously, so a slow mail server delays executeGet's return.
            Transport.send(message);
            logger.info("Error email sent to " + emailTo);
        }
        catch (Exception mailExp)
        {
            logger.error("Unable to send the error email: ", mailExp);
        }
    }
    
}
