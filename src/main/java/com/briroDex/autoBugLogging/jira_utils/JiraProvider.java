/*
 * Files a bug in Jira through the Atlassian asynchronous REST client. Connection settings and
 * field choices come from JiraFileConfigReader, and the credentials come from environment
 * variables. Callers first gate with checkEnvOfBugLogging, which tracks consecutive failures, and
 * with automatedBugLoggingConfig, which checks that an environment URL answers and that no open
 * matching bug exists. createBugInJira then builds the issue with optional labels, component,
 * affects version, priority and custom fields, creates it, attaches a screenshot if configured,
 * and closes the client. Because that close happens at the end of createBugInJira, the duplicate
 * search must run before it on the same object.
 */
package com.briroDex.autoBugLogging.jira_utils;

import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.SearchRestClient;
import com.atlassian.jira.rest.client.api.domain.BasicComponent;
import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.IssueFieldId;
import com.atlassian.jira.rest.client.api.domain.Priority;
import com.atlassian.jira.rest.client.api.domain.Project;
import com.atlassian.jira.rest.client.api.domain.SearchResult;
import com.atlassian.jira.rest.client.api.domain.Version;
import com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import com.atlassian.jira.rest.client.api.domain.input.FieldInput;
import com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;
import com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClientFactory;
import com.welvavex.automation.core.api_requests.ApiRequestsCall;
import com.briroDex.autoBugLogging.log_handler.LogHandler;

import io.atlassian.util.concurrent.Promise;
import io.restassured.response.ExtractableResponse;
import io.restassured.response.Response;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JiraProvider {

    /**
     * Stays null when the constructor catches a configuration error.
     */
    private JiraRestClient restClient;
    private IssueRestClient issueClient;
    private JiraFileConfigReader readerObj = JiraFileConfigReader.getInstance();
    /**
     * Read once per object. Every config key starting with "customfield" becomes one custom field
     * on each created bug.
     */
    private List<String> customFieldKeys = readerObj.returnKeyMatchingString("customfield");

    /**
     * These constants are config key names, not values; each is resolved through paramLookUp or
     * getFieldValue.
     */
    private static final String INSTANCE_URL = "JIRA_URL";
    private static final String PROJECT = "PROJECT_KEY";
    private static final String ISSUE_TYPE = "ISSUE_TYPE_ID";
    /**
     * This and API_KEY name environment variables that hold the credentials, not config keys.
     */
    private static final String USER_NAME = "Jira_User_Name";
    private static final String API_KEY = "Jira_Api_Key";
    private static final String COMPONENTS = "COMPONENTS_FIELD";
    private static final String AFFECTS_VERSION = "AFFECTS_VERSION_FIELD";
    private static final String LABELS = "LABEL_FIELD";
    private static final String PRIORITY = "PRIORITY_FIELD";
    private static final String SCREENSHOT_CONF = "ATTACH_SCREENSHOT";
    private static final String FAILURE_COUNT = "Consecutive_Failure_Count";
    /**
     * Static, so the consecutive-failure count is shared by all JiraProvider objects in the JVM.
     */
    private static int count = 0;


    public JiraProvider() {
        try {
            final AsynchronousJiraRestClientFactory factory = new AsynchronousJiraRestClientFactory();

            // A missing JIRA_URL key gives a null string, which makes the URI constructor throw.
            // The catch below logs it, and the client stays unset.
            restClient = factory.createWithBasicHttpAuthentication(new URI(readerObj.paramLookUp(INSTANCE_URL)),
                    System.getenv(USER_NAME), System.getenv(API_KEY));
            issueClient = restClient.getIssueClient();
        } catch (Exception e) {
            LogHandler.log.error(String.format("Exception while configuring JIRA settings : %s", e.getMessage()));
            e.printStackTrace();
        }
    }

    public void createBugInJira(String summary, String description, byte[] attachment, String screenshotName) {

        // Returns early only when all three are empty. A null argument throws here, before the
        // try, and leaves the method.
        if (summary.isEmpty() && description.isEmpty() && screenshotName.isEmpty()) {
            return;
        }
        try {

            // ISSUE_TYPE_ID must be numeric. Otherwise parseLong throws, the catch logs it, no bug
            // is created, and the finally still closes the client.
            IssueInputBuilder issueBuilder = new IssueInputBuilder(readerObj.paramLookUp(PROJECT),
                    Long.parseLong(readerObj.paramLookUp(ISSUE_TYPE)));

            // Example: summary "LoginTest" gives "Automation: LoginTest failed due to assertion or
            // exception".
            issueBuilder.setSummary("Automation: " + summary + " failed due to assertion or exception");
            issueBuilder.setDescription(description);

            // The existence check comes first because paramLookUp returns null for an absent key,
            // and isEmpty on null would throw.
            if (readerObj.verifyKeyExists(LABELS) && !readerObj.paramLookUp(LABELS).isEmpty()) {
                // getFieldValue applies the "$env" redirect, and setLabel sends the label as a
                // one-element list.
                issueBuilder.setFieldInput(setLabel(getFieldValue(LABELS)));
            }

            if (readerObj.verifyKeyExists(COMPONENTS) && !readerObj.paramLookUp(COMPONENTS).isEmpty()) {
                // getComponent takes the two key names, not their values, and resolves both
                // itself. A name the project lacks leaves the field out, as with the two below.
                BasicComponent component = getComponent(PROJECT, COMPONENTS);
                if (component != null) {
                    issueBuilder.setComponents(component);
                }
            }

            if (readerObj.verifyKeyExists(AFFECTS_VERSION) && !readerObj.paramLookUp(AFFECTS_VERSION).isEmpty()) {
                // getVersion resolves PROJECT itself but gets the version already resolved. It
                // returns the name only when the project has a version with exactly that name.
                Iterable<String> versions = getVersion(PROJECT, getFieldValue(AFFECTS_VERSION));
                if (versions != null) {
                    issueBuilder.setAffectedVersionsNames(versions);
                }
            }

            if (readerObj.verifyKeyExists(PRIORITY) && !readerObj.paramLookUp(PRIORITY).isEmpty()) {
                // A priority name the server does not list gives null, and the priority is then
                // left unset.
                Long priorityId = getPriorityId(getFieldValue(PRIORITY));
                if (priorityId != null) {
                    issueBuilder.setPriorityId(priorityId);
                }
            }

            // Example: key "customfield_10010_text" with value "abc" yields field
            // "customfield_10010" set to the plain text "abc".
            if (!customFieldKeys.isEmpty()) {
                for (int i = 0; i < customFieldKeys.size(); i++) {
                    issueBuilder.setFieldInput(getCustomFieldInput(getCustomFieldType(i), getCustomFieldKey(i), getCustomFieldValue(i)));
                }
            }

            // claim blocks until the server answers. A failure here skips the attachment and goes
            // to the catch.
            BasicIssue createdIssue = issueClient.createIssue(issueBuilder.build()).claim();
            LogHandler.log.info(String.format("Bug created in JIRA with ID: %s",createdIssue.getKey()));

            // Only a value of "yes" (any case) attaches the screenshot. The attachments URI is
            // read back from the newly created issue.
            if (readerObj.verifyKeyExists(SCREENSHOT_CONF) && readerObj.paramLookUp(SCREENSHOT_CONF).equalsIgnoreCase("yes")) {
                URI uri = issueClient.getIssue(createdIssue.getKey()).claim().getAttachmentsUri();
                attachScreenshot(uri, attachment, screenshotName);
                LogHandler.log.info("Attached screenshot to the Bug");
            }

        } catch (Exception e) {
            LogHandler.log.error(String.format("Failed to create the bug : %s",e.getMessage()));
            e.printStackTrace();
        } finally {
            try {
                // Runs on success and failure alike, so after this call the client is closed.
                restClient.close();
            } catch (Exception e1) {
                LogHandler.log.error(String.format("Exception while closing Jira Rest Client: %s",e1.getMessage()));
            }
        }
    }

    /**
     * Returns true only when the URL answers HTTP 200 and the JQL search finds no open match.
     * Example: an empty URL with a non-empty summary gets null from GET and returns false.
     */
    public boolean automatedBugLoggingConfig(String restUrl, String jqlSearchStringSummary) {

        if (restUrl.isEmpty() && jqlSearchStringSummary.isEmpty()) {
            return false;
        }

        ExtractableResponse<Response> response = ApiRequestsCall.GET(restUrl);

        // A missing response means the request failed, which is also an environment issue
        if (response == null || response.statusCode() != 200) {
            LogHandler.log.info("Observing environment issues...Not creating the Bug");
            return false;
        } else {
            // The label may come from a system property when its config value is "$env".
            return verifyIssueDoesNotExist(jqlSearchStringSummary, getFieldValue(LABELS));
        }
    }

    /**
     * Returns true only while the system property is "yes" and the shared count is below the
     * configured limit. Example with a limit of 3: two failures give count 2 and true; a third
     * gives count 3, returns false and sets the property to "no", so later calls return false
     * until it is set back. Any status other than failed or passed leaves the count unchanged.
     */
    public boolean checkEnvOfBugLogging(String status) {
        String bugLoggingEnv = System.getProperty("CREATE_BUGS_IN_JIRA");
        System.out.println(System.getProperty("CREATE_BUGS_IN_JIRA"));

        if (bugLoggingEnv != null && bugLoggingEnv.equalsIgnoreCase("yes")) {
            if (status != null) {
                if (status.equalsIgnoreCase("failed")) {
                    count = count + 1;
                } else if (status.equalsIgnoreCase("passed")) {
                    count = 0;
                }
            }
            LogHandler.log.info("Number of consecutive failures: " + count);

            // The failure-count value must be an integer. Otherwise parseInt throws, and the
            // exception leaves this method.
            int configuredFailureCount = Integer.parseInt(readerObj.paramLookUp(FAILURE_COUNT));

            if (count < configuredFailureCount) {
                return true;
            } else {
                LogHandler.log.info("Turning off bug loging, configured failure count: " + readerObj.paramLookUp(FAILURE_COUNT) + "Observed count: " + count);
                System.setProperty("CREATE_BUGS_IN_JIRA", "no");
            }
        }
        return false;
    }

    /**
     * Returns true only when the search completes with zero hits. A search error is logged and
     * gives false, so no bug is filed.
     */
    private boolean verifyIssueDoesNotExist(String summary, String label) {
        if (summary == null && label == null) {
            return false;
        } else {
            try {
                SearchRestClient searchRestClient = restClient.getSearchClient();

                LogHandler.log.info(String.format("Searched with the JQL query project=  %s   And labels= %s  And summary ~  %s  And status!=Done", readerObj.paramLookUp(PROJECT), label, summary));

                // Escape the summary so it stays inside its quoted JQL string
                String jqlSummary = summary == null ? null : summary.replace("\\", "\\\\").replace("'", "\\'");
                // Example: project KEY, label auto and summary Login give "project=KEY And
                // labels=auto And summary ~ 'Login' And status!=Done". The label goes in unquoted.
                final Promise<SearchResult> searchResult = searchRestClient.searchJql("project=" + readerObj.paramLookUp(PROJECT) + " And labels=" + label + " And summary ~ " + "'" + jqlSummary + "'" + " And status!=Done");
                SearchResult results = searchResult.claim();

                LogHandler.log.info(String.format("Total search results returned %s",results.getTotal()));

                if (results.getTotal() != 0) {
                    for (Issue issue : results.getIssues()) {
                        LogHandler.log.info(String.format("Bug already exists %s",issue.getKey()));
                    }
                    return false;
                } else {
                    return true;
                }

            } catch (Exception e) {
                LogHandler.log.error(String.format("Exception occured while performing JQL search in JIRA: %s",e.getMessage()));
            }
            return false;
        }
    }


    /**
     * Wraps one value in a one-element list; null gives an empty list.
     */
    private List<?> addIterableValue(String value) {
        if (value != null) {
            try {
                return Arrays.asList(value);
            } catch (Exception e) {
                LogHandler.log.error(String.format("Exception occured while adding iterable vale: %s",e.getMessage()));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Both arguments are config key names resolved here. The first component whose name matches
     * exactly (case-sensitive) is returned, and no match or an error gives null.
     */
    private BasicComponent getComponent(String project, String componentRequired) {

        if (project.isEmpty() || componentRequired.isEmpty()) {
            return null;
        }

        try {
            Promise<Project> projectPromise = restClient.getProjectClient().getProject(readerObj.paramLookUp(project));
            // get blocks until the project arrives, which is why an InterruptedException can reach
            // the catch.
            Project projectvalue = projectPromise.get();

            Iterable<BasicComponent> components = projectvalue.getComponents();
            for (BasicComponent component : components) {
                if (component.getName().equals(readerObj.paramLookUp(componentRequired))) {
                    return component;
                }
            }
        } catch (Exception e) {
            LogHandler.log.error(String.format("Exception occured retreiving the component : %s",e.getMessage()));
            // Only an interrupt is passed on to the caller's thread.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    /**
     * project is a key name, but versionRequired is already a value. The match is exact, and the
     * result is a one-element list of the name.
     */
    private Iterable<String> getVersion(String project, String versionRequired) {

        if (project.isEmpty() && versionRequired.isEmpty()) {
            return null;
        }


        try {
            Promise<Project> promiseProjectDetail = restClient.getProjectClient().getProject(readerObj.paramLookUp(project));
            Project projectDetails = promiseProjectDetail.get();
            Iterable<Version> version = projectDetails.getVersions();

            for (Version ver : version) {
                if (ver.getName().equals(versionRequired)) {
                    return Arrays.asList(ver.getName());
                }
            }

        } catch (Exception e) {
            LogHandler.log.error(String.format("Exception occured retreiving the version %s: ",e.getMessage()));
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    /**
     * Used for "select" fields: the value is sent wrapped as an object with a "value" member.
     */
    private FieldInput setCustomFieldsWithComplexValue(String customFieldId, Object value) {
        if (customFieldId.isEmpty() && value == null) {
            return null;
        }
        return new FieldInput(customFieldId, ComplexIssueInputFieldValue.with("value", value));
    }

    /**
     * Used for any other type: the type name becomes the member name. Example: type "id" with
     * value "42" sends {"id": "42"}.
     */
    private FieldInput setCustomFieldsWithComplexValue(String customFieldId, String key, Object value) {
        if (customFieldId.isEmpty() && value == null && key.isEmpty()) {
            return null;
        }
        return new FieldInput(customFieldId, ComplexIssueInputFieldValue.with(key, value));
    }


    /**
     * Used for "text" fields: the value is sent as is.
     */
    private FieldInput setCustomFields(String customFieldId, Object value) {
        if (customFieldId.isEmpty() && value == null) {
            return null;
        }
        return new FieldInput(customFieldId, value);
    }

    /**
     * The label must be non-null, since isEmpty is called on it.
     */
    private FieldInput setLabel(String label) {
        if (!label.isEmpty()) {
            return new FieldInput(IssueFieldId.LABELS_FIELD, addIterableValue(label));
        }
        return null;
    }

    /**
     * The early return needs all three to be missing. A null attachment with other arguments
     * present throws in the String constructor, and the catch logs it.
     */
    private void attachScreenshot(URI uri, byte[] attachment, String screenshotName) {

        if (uri == null && attachment == null && screenshotName.isEmpty()) {
            return;
        }

        try {

            String attachmentText = new String(attachment, StandardCharsets.UTF_8);

            // The bytes are decoded only to detect this marker text; in that case nothing is
            // uploaded.
            if (!attachmentText.equals("Screenshot not available")) {
                restClient.getIssueClient().addAttachment(uri, new ByteArrayInputStream(attachment), screenshotName).claim();
            }

        } catch (Exception e) {
            LogHandler.log.error(String.format("Exception occured while attaching screenshot %s: ",e.getMessage()));
        }
    }

    // Custom field config keys have the form <fieldId>_<type>
    private String getCustomFieldKey(int index) {
        try {
            // Cuts at the last underscore, so the field id may itself contain underscores.
            // Example: "customfield_10010_select" gives "customfield_10010". A key without an
            // underscore makes substring throw, and the method returns null.
            return customFieldKeys.get(index).substring(0, customFieldKeys.get(index).lastIndexOf('_'));
        } catch (Exception e) {
            LogHandler.log.error(String.format("Exception occured while getting custom field key: %s",e.getMessage()));
        }
        return null;
    }

    private String getCustomFieldType(int index) {
        try {
            // Example: "customfield_10010_select" gives "select". Without an underscore,
            // lastIndexOf is -1 and the whole key is returned.
            return customFieldKeys.get(index).substring(customFieldKeys.get(index).lastIndexOf('_') + 1);
        } catch (Exception e) {
            LogHandler.log.error(String.format("Exception occured while getting custom field type: %s",e.getMessage()));
        }
        return null;
    }

    private String getCustomFieldValue(int index) {
        try {
            // Rejoins the two parts into the original config key to read its value.
            return readerObj.paramLookUp(getCustomFieldKey(index) + "_" + getCustomFieldType(index));
        } catch (Exception e) {
            LogHandler.log.error(String.format("Exception occured setting the custom field value: %s",e.getMessage()));
        }
        return null;
    }

    /**
     * The type is matched case-insensitively: "text" sends a plain value, "select" a wrapped
     * value, and anything else wraps under the type name. null is returned only when all three are
     * empty.
     */
    private FieldInput getCustomFieldInput(String customType, String customKey, String customValue) {
        FieldInput inputType = null;

        if (customType.isEmpty() && customKey.isEmpty() && customValue.isEmpty()) {
            return inputType;
        }

        switch (customType.toLowerCase()) {
            case "text":
                inputType = setCustomFields(customKey, customValue);
                break;
            case "select":
                inputType = setCustomFieldsWithComplexValue(customKey, customValue);
                break;
            default:
                inputType = setCustomFieldsWithComplexValue(customKey, customType, customValue);
        }
        return inputType;
    }

    /**
     * Fetches the server's priority list and takes the ID of the first name that matches
     * case-insensitively. No match or an error gives null.
     */
    private Long getPriorityId(String priorityToBeSet) {
        Long priorityId = null;

        if (priorityToBeSet == null) {
            return priorityId;
        }

        try {
            Promise<Iterable<Priority>> priorities = restClient.getMetadataClient().getPriorities();
            Iterable<Priority> priorityDetails = priorities.get();
            for (Priority eachPriority : priorityDetails) {
                if (eachPriority.getName().equalsIgnoreCase(priorityToBeSet)) {
                    priorityId = eachPriority.getId();
                    break;
                }
            }
        } catch (Exception e) {
            LogHandler.log.error(String.format("Exception occured while getting priority id by the string passed: %s",e.getMessage()));
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return priorityId;
    }

    // A config value of "$env" means the value is read from the system property of the same key
    private String getFieldValue(String key) {
        // A key absent from the config gives null.
        if (key != null) {
            // The system property has the same name as the config key. Example:
            // PRIORITY_FIELD=$env with -DPRIORITY_FIELD=High gives "High".
            if ("$env".equalsIgnoreCase(readerObj.paramLookUp(key))) {
                return System.getProperty(key);
            }
            return readerObj.paramLookUp(key);
        }
        return null;
    }
}
