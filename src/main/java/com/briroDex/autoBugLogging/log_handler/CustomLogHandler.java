/*
 * Maps each logging method to a level name and writes through the shared Log4j logger held in
 * LogHandler. It also wraps JUnit assertions. LogHandler forwards its calls here once it receives
 * this object through its Handler setter.
 */
package com.briroDex.autoBugLogging.log_handler;

import org.junit.jupiter.api.Assertions;

public class CustomLogHandler implements ILogHandler {
    /**
     * Created eagerly as the single instance, and it is the only type LogHandler's Handler setter
     * accepts.
     */
    private static CustomLogHandler _instance = new CustomLogHandler();
    public static CustomLogHandler Instance() { return _instance; }

    /**
     * A level that matches no case writes nothing. The first touch of LogHandler.log runs
     * LogHandler's static setup.
     */
    private void Log(String level, String message) {
        switch (level) {
            case "TRACE": LogHandler.log.trace(message); break;
            case "DEBUG": LogHandler.log.debug(message); break;
            case "INFO" : LogHandler.log.info(message); break;
            case "WARN" : LogHandler.log.warn(message); break;
            case "ERROR": LogHandler.log.error(message); break;
            case "FATAL": LogHandler.log.fatal(message); break;
        }
    }

    public void AssertTrue(boolean condition, String message) { Assertions.assertTrue(condition, message); }

    public void AssertFalse(boolean value, String message) { Assertions.assertFalse(value, message); }

    @Override
    public void LogWarning(String message) { Log("WARN", message); }

    @Override
    public void LogTrace(String message) { Log("TRACE", message); }

    @Override
    public void LogDebug(String message) { Log("DEBUG", message); }

    @Override
    public void LogInfo(String message) { Log("INFO", message); }

    @Override
    public void LogError(String message) { Log("ERROR", message);   }
}
