/*
 * Stand-in for the Jira REST Java client's issue priority, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.api.domain;

public class Priority {

    private final Long id;
    private final String name;

    public Priority(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
