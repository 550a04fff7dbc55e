/*
 * Stand-in for the Jira REST Java client's issue, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class Issue extends BasicIssue {

    private final URI attachmentsUri;

    public Issue(String key, URI attachmentsUri) {
        super(key);
        this.attachmentsUri = attachmentsUri;
    }

    public URI getAttachmentsUri() {
        return attachmentsUri;
    }
}
