/*
 * Loads the Log4j configuration and prints a banner when the class is first used. After that it
 * acts as a front that forwards each logging call to whatever handler Handler set. Other classes
 * also write to the static log field directly, bypassing the handler. Callers must set the handler
 * before using any of the Log methods.
 */
package com.briroDex.autoBugLogging.log_handler;

import com.briroDex.autoBugLogging.jira_utils.JiraFileConfigReader;

import java.io.FileInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

public class LogHandler implements ILogHandler {
    /**
     * Declared before _instance, so the logger already exists when the constructor below logs.
     */
    public static Logger log = LogManager.getLogger(LogHandler.class);
    private LogHandler() {
        // The path is relative, so the file is found only when the working directory is the
        // project root. Any failure is printed and logged rather than thrown.
        try (FileInputStream config = new FileInputStream("src/main/resources/log4j2.xml")) {
            Configurator.initialize(null, new ConfigurationSource(config));
            startTestCase();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Exception on loading log4j2.xml file {}", e.getMessage());
         }
     }

    public static void startTestCase(){
        log.info("Example Corp - AUTOMATED BUG LOGGING");
        log.info("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$  "+ JiraFileConfigReader
                .getInstance().paramLookUp("PROJECT_KEY") +" $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");

    }

    private static LogHandler _instance = new LogHandler();
    /**
     * Null until Handler is called, so any Log method used before then throws
     * NullPointerException.
     */
    private ILogHandler _handler;

    public static LogHandler Instance() { return _instance; }
    public void Handler(CustomLogHandler value) { _handler = value; }

    @Override
    public void LogError(String message) {
        _handler.LogError(message);
    }

    @Override
    public void LogTrace(String message) {
        _handler.LogTrace(message);
    }

    @Override
    public void LogDebug(String message) {
        _handler.LogDebug(message);
    }

    @Override
    public void LogInfo(String message) {
        _handler.LogInfo(message);
    }

    @Override
    public void LogWarning(String message) {
        _handler.LogWarning(message);
    }

    private void Log(String level, String message) {
        switch (level) {
            case "TRACE": log.trace(message); break;
            case "DEBUG": log.debug(message); break;
            case "INFO":  log.info(message);  break;
            case "WARN":  log.warn(message);  break;
            case "ERROR": log.error(message); break;
            case "FATAL": log.fatal(message); break;
        }
    }
}
