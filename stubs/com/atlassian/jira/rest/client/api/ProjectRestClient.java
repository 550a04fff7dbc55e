/*
 * Stand-in for the Jira REST Java client's project client: reads a project with its components and
 * versions through Jira's REST API v2.
 */
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.BasicComponent;
import com.atlassian.jira.rest.client.api.domain.Project;
import com.atlassian.jira.rest.client.api.domain.Version;

import io.atlassian.util.concurrent.Promise;

import java.util.ArrayList;
import java.util.List;

public class ProjectRestClient {

    private final JiraRestClient client;

    ProjectRestClient(JiraRestClient client) {
        this.client = client;
    }

    public Promise<Project> getProject(String key) {
        return client.get("/rest/api/2/project/" + key).map(json -> {
            List<BasicComponent> components = new ArrayList<>();
            json.path("components").forEach(c -> components.add(new BasicComponent(c.path("name").asText())));
            List<Version> versions = new ArrayList<>();
            json.path("versions").forEach(v -> versions.add(new Version(v.path("name").asText())));
            return new Project(components, versions);
        });
    }
}
