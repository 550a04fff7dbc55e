/*
 * Stand-in for the Jira REST Java client's object-valued field input, sent as a JSON object, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.api.domain.input;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

public class ComplexIssueInputFieldValue {

    private final Map<String, Object> valuesMap;

    public ComplexIssueInputFieldValue(Map<String, Object> valuesMap) {
        this.valuesMap = valuesMap;
    }

    public static ComplexIssueInputFieldValue with(String key, Object value) {
        return new ComplexIssueInputFieldValue(Map.of(key, value));
    }

    @JsonValue
    public Map<String, Object> getValuesMap() {
        return valuesMap;
    }
}
