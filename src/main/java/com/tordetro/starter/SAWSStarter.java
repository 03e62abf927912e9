/*
 * Runs a watchdog that checks SAWS on a fixed schedule and restarts it after repeated failures.
 * main starts a single-thread scheduler that first runs after INITIAL_DELAY seconds and then every
 * PERIODIC_INTERVAL seconds. Each run pings SAWS and updates a static failure counter. It calls
 * ScriptExecutor.restartSaws when SAWS is down, is not flagged as under maintenance, and has
 * failed enough checks in a row.
 */
package com.tordetro.starter;

import com.tordetro.util.FileUtil;
import com.tordetro.util.ScriptExecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAWSStarter implements Runnable
{
    private static final Logger logger 								= LogManager.getLogger(SAWSStarter.class); 
    private static ScheduledExecutorService scheduler 				= null;
    /**
     * Counts consecutive failed checks; any successful check resets it to zero, and so does a
     * restart.
     */
    private static int sawsNotRespondingCount 						= 0;   
    private static int pandasNotRespondingCount	 					= 0;  
    
    public static void main(String[] args)
    {
        logger.info("Starting monitor.........");
        System.out.println("starting ... ");

        executeScheduledTask();
    }

    public static void executeScheduledTask()
    {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        
        Runnable task = new SAWSStarter();
        
        // This is a fixed-rate schedule on a single thread, so a run that overruns its period
        // delays the next run instead of overlapping it.
        scheduler.scheduleAtFixedRate(task, Constants.INITIAL_DELAY, Constants.PERIODIC_INTERVAL, TimeUnit.SECONDS);
    }
    
    @Override
    public void run()
    {

        System.out.println("checking .... ");
        spinUpSAWSIfDown(); 
    }

    private void spinUpSAWSIfDown()
    {
        boolean isSawsUp = HttpsRequestor.isSAWSUpAndRunning();
        if (isSawsUp)
        {
            resetSawsNotRespondingCount();
        }
        else
        {
            incrementSawsNotRespondingCount();
        }
        // The counter is updated before this test, so the tenth failure in a row can itself
        // trigger the restart; resetting before the restart gives SAWS another ten checks to come
        // up.
        if (!isSawsUp && sawsIsNotUnderMaintenance() && sawsNotRespondingSinceLastFiveMinutes())
        {
            resetSawsNotRespondingCount();
            ScriptExecutor.restartSaws();
        }
        
    }

    private boolean sawsIsNotUnderMaintenance()
    {
        return !FileUtil.isSawsUnderMaintenance();
    }

    public static boolean sawsNotRespondingSinceLastFiveMinutes()
    {
        // Ten failures at the default 30-second period span about 300 seconds.
        return sawsNotRespondingCount >= 10;
    }
    
    private static synchronized void incrementSawsNotRespondingCount()
    {
        sawsNotRespondingCount ++;
        
    }
    
    private static synchronized void resetSawsNotRespondingCount()
    {
        sawsNotRespondingCount = 0;
        
    }
    
    public static boolean pandasNotRespondingSinceLastFiveMinutes()
    {
        return pandasNotRespondingCount >= 10;
    }
    
    public static void stopStarterService(String[] args)
    {
        logger.info("Stopping Starter Service......");
        scheduler.shutdownNow();
        
    }
}
