/*
 * Stand-in for the Jira REST Java client's search client: runs a JQL query through Jira's REST
 * API v2.
 */
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.SearchResult;

import io.atlassian.util.concurrent.Promise;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SearchRestClient {

    private final JiraRestClient client;

    SearchRestClient(JiraRestClient client) {
        this.client = client;
    }

    public Promise<SearchResult> searchJql(String jql) {
        return client.get("/rest/api/2/search?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8)).map(json -> {
            List<Issue> issues = new ArrayList<>();
            json.path("issues").forEach(issue -> issues.add(JiraRestClient.issue(issue)));
            return new SearchResult(json.path("total").asInt(), issues);
        });
    }
}
