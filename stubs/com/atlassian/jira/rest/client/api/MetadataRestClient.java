/*
 * Stand-in for the Jira REST Java client's metadata client: lists the priorities through Jira's
 * REST API v2.
 */
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.Priority;

import io.atlassian.util.concurrent.Promise;

import java.util.ArrayList;
import java.util.List;

public class MetadataRestClient {

    private final JiraRestClient client;

    MetadataRestClient(JiraRestClient client) {
        this.client = client;
    }

    public Promise<Iterable<Priority>> getPriorities() {
        return client.get("/rest/api/2/priority").map(json -> {
            List<Priority> priorities = new ArrayList<>();
            json.forEach(p -> priorities.add(new Priority(p.path("id").asLong(), p.path("name").asText())));
            return priorities;
        });
    }
}
