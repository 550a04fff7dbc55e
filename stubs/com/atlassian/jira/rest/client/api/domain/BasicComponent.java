/*
 * Stand-in for the Jira REST Java client's component reference, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.api.domain;

public class BasicComponent {

    private final String name;

    public BasicComponent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
