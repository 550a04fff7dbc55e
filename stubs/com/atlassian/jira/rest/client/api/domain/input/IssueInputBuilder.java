/*
 * Stand-in for the Jira REST Java client's issue input builder, which no registry reachable here serves.
 */
package com.atlassian.jira.rest.client.api.domain.input;

import com.atlassian.jira.rest.client.api.domain.BasicComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IssueInputBuilder {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public IssueInputBuilder(String projectKey, Long issueTypeId) {
        setFieldInput(new FieldInput("project", ComplexIssueInputFieldValue.with("key", projectKey)));
        setFieldInput(new FieldInput("issuetype", ComplexIssueInputFieldValue.with("id", issueTypeId.toString())));
    }

    public IssueInputBuilder setSummary(String summary) {
        return setFieldInput(new FieldInput("summary", summary));
    }

    public IssueInputBuilder setDescription(String description) {
        return setFieldInput(new FieldInput("description", description));
    }

    public IssueInputBuilder setFieldInput(FieldInput fieldInput) {
        fields.put(fieldInput.getId(), fieldInput.getValue());
        return this;
    }

    public IssueInputBuilder setComponents(BasicComponent... components) {
        List<String> componentNames = new ArrayList<>();
        for (BasicComponent component : components) {
            componentNames.add(component.getName());
        }
        return setNames("components", componentNames);
    }

    public IssueInputBuilder setAffectedVersionsNames(Iterable<String> versionNames) {
        return setNames("versions", versionNames);
    }

    // Sends each name as {"name": …}, the way Jira takes components and versions by name.
    private IssueInputBuilder setNames(String fieldId, Iterable<String> names) {
        List<ComplexIssueInputFieldValue> values = new ArrayList<>();
        for (String name : names) {
            values.add(ComplexIssueInputFieldValue.with("name", name));
        }
        return setFieldInput(new FieldInput(fieldId, values));
    }

    public IssueInputBuilder setPriorityId(Long priorityId) {
        return setFieldInput(new FieldInput("priority", ComplexIssueInputFieldValue.with("id", priorityId.toString())));
    }

    public IssueInput build() {
        return new IssueInput(fields);
    }
}
