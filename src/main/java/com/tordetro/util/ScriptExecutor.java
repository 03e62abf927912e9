package com.tordetro.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScriptExecutor
{
    private static final Logger logger = LogManager.getLogger(ScriptExecutor.class);

    /**
     * Runs the restart_script of the configuration from the working directory and waits for it.
     * A failure is logged, not thrown: an exception escaping the scheduled check would cancel every later one.
     */
    public static void restartSaws()
    {
        // A missing key gives null, and start then throws into the catch below.
        String script = FileUtil.getRestartScript();
        logger.info("Restarting SAWS with " + script);
        try
        {
            // The value is one program path, never split into arguments; waitFor holds this check
            // until the script ends.
            int exitCode = new ProcessBuilder(script).inheritIO().start().waitFor();
            logger.info("Restart script exited with code " + exitCode);
        }
        catch (Exception e)
        {
            logger.error("Unable to run the restart script " + script + ": ", e);
        }
    }
}
