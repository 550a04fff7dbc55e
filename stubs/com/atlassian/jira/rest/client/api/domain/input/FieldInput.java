/*
 * Stand-in for the Jira REST Java client's field input, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.api.domain.input;

import com.atlassian.jira.rest.client.api.domain.IssueFieldId;

public class FieldInput {

    private final String id;
    private final Object value;

    public FieldInput(String id, Object value) {
        this.id = id;
        this.value = value;
    }

    public FieldInput(IssueFieldId field, Object value) {
        this(field.id, value);
    }

    public String getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }
}
