package com.briroDex.autoBugLogging.log_handler;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LogHandlerTest {

    @Test
    void messagesReachTheLoggerConfiguredFromLog4j2Xml() {
        LogHandler.Instance().Handler(CustomLogHandler.Instance());
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            LogHandler.Instance().LogInfo("bug logging started");
            LogHandler.Instance().LogError("bug logging failed");
            LogHandler.Instance().LogWarning("bug logging slow");
        } finally {
            System.setOut(console);
        }

        // The pattern is the one of src/main/resources/log4j2.xml
        String output = captured.toString();
        assertTrue(output.contains("INFO  LogHandler - bug logging started"), output);
        assertTrue(output.contains("ERROR LogHandler - bug logging failed"), output);
        assertTrue(output.contains("WARN  LogHandler - bug logging slow"), output);
    }

    @Test
    void assertionsFailWithTheirMessageAndPassOtherwise() {
        CustomLogHandler handler = CustomLogHandler.Instance();

        handler.AssertTrue(true, "not reached");
        handler.AssertFalse(false, "not reached");
        assertTrue(assertThrows(AssertionError.class, () -> handler.AssertTrue(false, "msg")).getMessage().startsWith("msg"));
        assertTrue(assertThrows(AssertionError.class, () -> handler.AssertFalse(true, "msg")).getMessage().startsWith("msg"));
    }
}
