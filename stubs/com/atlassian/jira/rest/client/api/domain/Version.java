/*
 * Stand-in for the Jira REST Java client's project version, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.api.domain;

public class Version {

    private final String name;

    public Version(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
