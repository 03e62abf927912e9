/*
 * Tests the periodic check of SAWSStarter: that stopping ends the schedule, that ten failed checks
 * in a row run the restart_script once, that maintenance holds the restart back, and that a
 * successful check starts the count again. Restarts are counted through a shell script that
 * appends one line to the file "restarts" per run. Because checks() builds a new SAWSStarter for
 * each run, the counts asserted here hold only if the failure count outlives a single instance.
 */
package com.tordetro.starter;

import static com.tordetro.starter.TestHttps.answer;
import static com.tordetro.starter.TestHttps.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SAWSStarterTest
{
    @TempDir
    Path dir;

    /** Settings whose restart_script records each of its runs in the file "restarts". */
    private void restartSettings(int port, boolean underMaintenance) throws Exception
    {
        // The script needs /bin/sh; each run appends exactly one line, so the line count equals
        // the number of restarts.
        Path script = Files.writeString(dir.resolve("restart.sh"), "#!/bin/sh\necho restart >> " + dir.resolve("restarts") + "\n");
        // ScriptExecutor passes the path straight to ProcessBuilder, so the file itself must be
        // executable.
        script.toFile().setExecutable(true);
        settings(dir, false, "port=" + port, "under_maintenance=" + underMaintenance, "restart_script=" + script);
    }

    /** Runs the given number of checks as the scheduler does; returns how often SAWS was restarted so far. */
    private long checks(int count) throws Exception
    {
        for (int i = 0; i < count; i++)
        {
            new SAWSStarter().run();
        }
        Path restarts = dir.resolve("restarts");
        // No file yet means the script has not run, which counts as zero restarts.
        return Files.exists(restarts) ? Files.readAllLines(restarts).size() : 0;
    }

    @Test
    void stopEndsTheScheduledChecks() throws Exception
    {
        AtomicInteger checks = new AtomicInteger();
        CountDownLatch firstCheck = new CountDownLatch(1);
        HttpsServer server = TestHttps.start(exchange -> {
            checks.incrementAndGet();
            answer(200).handle(exchange);
            firstCheck.countDown();
        });
        settings(dir, false, "port=" + server.getAddress().getPort());
        // A zero delay lets the first check come at once; the test relies on an interval short
        // enough that a live schedule would add checks during the 2.5-second wait below.
        Constants.INITIAL_DELAY = 0;
        Constants.PERIODIC_INTERVAL = 1;
        try
        {
            SAWSStarter.main(new String[0]);
            assertTrue(firstCheck.await(10, TimeUnit.SECONDS));
            SAWSStarter.stopStarterService(null);
            // The count is read after stop, so any check seen during the sleep would come from a
            // schedule that is still running.
            int seen = checks.get();
            Thread.sleep(2500);
            assertEquals(seen, checks.get());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void tenFailedChecksRestartSawsOnceAndTheCountStartsAgain() throws Exception
    {
        restartSettings(TestHttps.freePort(), false);
        // Trace: checks 1 to 9 restart nothing, check 10 restarts once, then the count is back at
        // zero, so checks 11 to 19 add nothing and check 20 gives the second restart.
        assertEquals(0, checks(9));
        assertEquals(1, checks(1));
        assertEquals(1, checks(9));
        assertEquals(2, checks(1));
    }

    @Test
    void underMaintenanceNothingIsRestarted() throws Exception
    {
        int port = TestHttps.freePort();
        restartSettings(port, true);
        assertEquals(0, checks(10));

        // the failures during maintenance still count once it is over
        restartSettings(port, false);
        // Ten failures under maintenance plus this one make eleven, so this single check is enough
        // to restart.
        assertEquals(1, checks(1));
    }

    @Test
    void aSuccessfulCheckStartsTheCountAgain() throws Exception
    {
        // Atomic because the handler reads the status on the server's thread while the test
        // changes it on its own.
        AtomicInteger status = new AtomicInteger(500);
        HttpsServer server = TestHttps.start(exchange -> answer(status.get()).handle(exchange));
        try
        {
            restartSettings(server.getAddress().getPort(), false);
            assertEquals(0, checks(9));
            status.set(200);
            // The success after nine failures must reset the count to zero and not just pause it:
            // the next nine failures restart nothing, and only the tenth does.
            assertEquals(0, checks(1));
            status.set(500);
            assertEquals(0, checks(9));
            assertEquals(1, checks(1));
        }
        finally
        {
            server.stop(0);
        }
    }
}
