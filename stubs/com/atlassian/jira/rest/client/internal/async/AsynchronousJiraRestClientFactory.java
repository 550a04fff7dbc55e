/*
 * Stand-in for the Jira REST Java client's factory, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.jira.rest.client.api.JiraRestClient;

import java.net.URI;

public class AsynchronousJiraRestClientFactory {

    public JiraRestClient createWithBasicHttpAuthentication(URI serverUri, String username, String password) {
        return new JiraRestClient(serverUri, username, password);
    }
}
