/*
 * Five level-named logging calls, shared by LogHandler and the CustomLogHandler it forwards to.
 */
package com.briroDex.autoBugLogging.log_handler;

public interface ILogHandler {
    void LogWarning(String message);
    void LogError(String message);
    void LogTrace(String message);
    void LogDebug(String message);
    void LogInfo(String message);
}
