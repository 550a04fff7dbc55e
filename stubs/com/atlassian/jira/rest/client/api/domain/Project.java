/*
 * Stand-in for the Jira REST Java client's project, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.api.domain;

public class Project {

    private final Iterable<BasicComponent> components;
    private final Iterable<Version> versions;

    public Project(Iterable<BasicComponent> components, Iterable<Version> versions) {
        this.components = components;
        this.versions = versions;
    }

    public Iterable<BasicComponent> getComponents() {
        return components;
    }

    public Iterable<Version> getVersions() {
        return versions;
    }
}
