/*
 * Stand-in for the Jira REST Java client's issue field ids, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.api.domain;

public enum IssueFieldId {
    LABELS_FIELD("labels");

    public final String id;

    IssueFieldId(String id) {
        this.id = id;
    }
}
