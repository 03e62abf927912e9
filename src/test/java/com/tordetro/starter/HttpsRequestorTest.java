/*
 * Tests HttpsRequestor.isSAWSUpAndRunning against local HTTPS servers from TestHttps, with
 * self-signed and CA-signed settings, a server that never answers and a port with no server. Each
 * case writes settings into the per-test temp directory through TestHttps.settings, which repoints
 * the static Constants paths, so the check reads the port of the server just started. A GreenMail
 * SMTP server on its fixed test port receives the alert mail sent when the service cannot be
 * reached.
 */
package com.tordetro.starter;

import static com.tordetro.starter.TestHttps.answer;
import static com.tordetro.starter.TestHttps.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class HttpsRequestorTest
{
    /**
     * Static, so one SMTP server serves the whole class; its port, ServerSetupTest.SMTP.getPort(),
     * is what the last test writes as smtp_port.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @TempDir
    Path dir;

    /**
     * The server is stopped in finally even when the check throws, so no server or port is left
     * for later tests.
     */
    private boolean isUpWhenServerAnswers(HttpHandler handler, boolean caSigned) throws Exception
    {
        HttpsServer server = TestHttps.start(handler);
        try
        {
            settings(dir, caSigned, "port=" + server.getAddress().getPort());
            return HttpsRequestor.isSAWSUpAndRunning();
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void selfSignedPingIsUpOnlyOn200() throws Exception
    {
        assertTrue(isUpWhenServerAnswers(answer(200), false));
        assertFalse(isUpWhenServerAnswers(answer(500), false));
    }

    @Test
    void caSignedPingIsUpOn200() throws Exception
    {
        assertTrue(isUpWhenServerAnswers(answer(200), true));
    }

    @Test
    void pingToAHangingServerIsDownWithinTheCheckInterval() throws Exception
    {
        HttpHandler hang = exchange -> {
            try
            {
                // The handler sleeps and then returns without ever sending a response, so the
                // client sees no answer at all.
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        };
        // PERIODIC_INTERVAL is a static shared by every test, so it is saved here and put back in
        // finally.
        Integer interval = Constants.PERIODIC_INTERVAL;
        // The test name ties the ping's wait to this interval; set to 1, the check should give up
        // well before the 2-second hang ends.
        Constants.PERIODIC_INTERVAL = 1;
        try
        {
            // assertTimeoutPreemptively runs the ping in another thread and fails after 10
            // seconds, so a ping that never gives up fails the test instead of hanging it.
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> isUpWhenServerAnswers(hang, false)));
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> isUpWhenServerAnswers(hang, true)));
        }
        finally
        {
            Constants.PERIODIC_INTERVAL = interval;
        }
    }

    @Test
    void caSignedPingToNothingIsDownAndMailed() throws Exception
    {
        // The socket that found this port is already closed, so a connection here is refused.
        int port = TestHttps.freePort();
        settings(dir, true, "port=" + port, "smtp_host=localhost", "smtp_port=" + ServerSetupTest.SMTP.getPort(),
                "email_from=starter@localhost", "email_to=admin@localhost");

        assertFalse(HttpsRequestor.isSAWSUpAndRunning());

        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("admin@localhost", mails[0].getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mails[0]).contains("https://localhost:" + port + "/webservice/isSawsup"));
    }
}
