/*
 * Stand-in for the Jira REST Java client, which no registry reachable here serves. Sends Jira's
 * REST API v2 requests over HTTP with Basic auth and answers with Promises; an answer that is not
 * 2xx gives a failed Promise whose message carries Jira's errorMessages and errors.
 */
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.Issue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.atlassian.util.concurrent.Promise;
import io.atlassian.util.concurrent.Promises;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class JiraRestClient implements Closeable {

    static final ObjectMapper JSON = new ObjectMapper();

    private final String serverUrl;
    private final String authorization;
    private final HttpClient http = HttpClient.newHttpClient();
    private volatile boolean closed;

    public JiraRestClient(URI serverUri, String username, String password) {
        this.serverUrl = serverUri.toString().replaceAll("/+$", "");
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public IssueRestClient getIssueClient() {
        return new IssueRestClient(this);
    }

    public SearchRestClient getSearchClient() {
        return new SearchRestClient(this);
    }

    public ProjectRestClient getProjectClient() {
        return new ProjectRestClient(this);
    }

    public MetadataRestClient getMetadataClient() {
        return new MetadataRestClient(this);
    }

    @Override
    public void close() {
        closed = true;
    }

    URI uri(String path) {
        return URI.create(serverUrl + path);
    }

    Promise<JsonNode> get(String path) {
        return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    Promise<JsonNode> send(HttpRequest.Builder request) {
        if (closed) {
            return Promises.rejected(new IllegalStateException("The Jira REST client is closed"));
        }
        request.header("Authorization", authorization).header("Accept", "application/json");
        return Promises.forCompletionStage(http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() / 100 != 2) {
                        throw new IllegalStateException(String.format("Jira answered %d: %s",
                                response.statusCode(), response.body()));
                    }
                    try {
                        return JSON.readTree(response.body());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }));
    }

    static Issue issue(JsonNode json) {
        return new Issue(json.path("key").asText(), URI.create(json.path("self").asText() + "/attachments"));
    }
}
