/*
 * Stand-in for the Jira REST Java client's created issue reference, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.api.domain;

public class BasicIssue {

    private final String key;

    public BasicIssue(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
