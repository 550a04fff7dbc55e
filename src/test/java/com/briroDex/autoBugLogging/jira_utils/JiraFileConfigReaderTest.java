package com.briroDex.autoBugLogging.jira_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JiraFileConfigReaderTest {

    @Test
    void lookupsAnswerFromTheShippedConfigFile() {
        JiraFileConfigReader reader = JiraFileConfigReader.getInstance();

        assertEquals("QA", reader.paramLookUp("PROJECT_KEY"));
        assertEquals("QA", reader.paramLookUp("$PROJECT_KEY$"));
        assertTrue(reader.verifyKeyExists("Consecutive_Failure_Count"));
        assertFalse(reader.verifyKeyExists("NOT_A_KEY"));

        List<String> customFields = reader.returnKeyMatchingString("customfield");
        assertEquals(Set.of("customfield_10010_text", "customfield_10011_select", "customfield_10012_id"),
                Set.copyOf(customFields));
        assertEquals(3, customFields.size());
    }
}
