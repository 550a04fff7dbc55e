/*
 * Stand-in for the Jira REST Java client's issue input: the fields of a new issue under Jira's own field names, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.api.domain.input;

import java.util.Map;

public class IssueInput {

    private final Map<String, Object> fields;

    public IssueInput(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
