package com.briroDex.autoBugLogging.jira_utils;

import static io.restassured.RestAssured.given;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.restassured.path.json.JsonPath;
import io.restassured.specification.RequestSpecification;
import jira_standin.JiraStandInServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs JiraProvider as a suite's hook does, a new instance per bug, against the Jira stand-in
 * started on the port of the shipped JIRA_URL.
 */
class JiraProviderTest {

    private static final String JIRA_URL = JiraFileConfigReader.getInstance().paramLookUp("JIRA_URL");
    private static final byte[] SCREENSHOT = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
    private static JiraStandInServer jira;
    private static Map<String, String> config;
    private static Map<String, String> shippedConfig;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void startJira() throws Exception {
        jira = new JiraStandInServer(System.getenv("Jira_User_Name"), System.getenv("Jira_Api_Key"));
        jira.start(URI.create(JIRA_URL).getPort());
        Field configValues = JiraFileConfigReader.class.getDeclaredField("configValues");
        configValues.setAccessible(true);
        config = (Map<String, String>) configValues.get(null);
        shippedConfig = new HashMap<>(config);
    }

    @AfterEach
    void restoreConfig() {
        config.clear();
        config.putAll(shippedConfig);
    }

    @AfterAll
    static void stopJira() {
        jira.stop();
    }

    @Test
    void createBugInJiraFilesEveryConfiguredFieldAndAttachesTheScreenshot() {
        new JiraProvider().createBugInJira("Checkout total", "Steps: pay", SCREENSHOT, "checkout.png");

        JsonPath bug = bug("Checkout total");
        assertEquals("Automation: Checkout total failed due to assertion or exception", bug.getString("fields.summary"));
        assertEquals("Steps: pay", bug.getString("fields.description"));
        assertEquals(List.of("automation"), bug.getList("fields.labels"));
        assertEquals(List.of("Checkout"), bug.getList("fields.components.name"));
        assertEquals(List.of("1.0"), bug.getList("fields.versions.name"));
        assertEquals("High", bug.getString("fields.priority.name"));
        assertEquals(List.of("checkout.png"), bug.getList("fields.attachment.filename"));
        assertEquals(List.of(SCREENSHOT.length), bug.getList("fields.attachment.size"));

        new JiraProvider().createBugInJira("Login timeout", "Steps: log in",
                "Screenshot not available".getBytes(StandardCharsets.UTF_8), "login.png");
        assertEquals(List.of(), bug("Login timeout").getList("fields.attachment"));
    }

    @Test
    void namesTheProjectLacksAreLeftOutAndTheBugIsStillCreated() {
        config.put("COMPONENTS_FIELD", "Payments");
        config.put("AFFECTS_VERSION_FIELD", "9.9");
        config.put("PRIORITY_FIELD", "Blocker");
        new JiraProvider().createBugInJira("Gift card balance", "Steps: redeem", SCREENSHOT, "gift.png");

        JsonPath bug = bug("Gift card balance");
        assertEquals(List.of("automation"), bug.getList("fields.labels"));
        assertEquals(List.of(), bug.getList("fields.components"));
        assertEquals(List.of(), bug.getList("fields.versions"));
        assertEquals(List.of("gift.png"), bug.getList("fields.attachment.filename"));
    }

    @Test
    void aFailedProjectLookupLeavesTheCallersThreadUninterrupted() {
        config.put("PROJECT_KEY", "NOPE");
        new JiraProvider().createBugInJira("Wish list", "Steps: add", SCREENSHOT, "wish.png");
        assertFalse(Thread.interrupted());
    }

    @Test
    void customFieldKeysSplitAtTheLastUnderscoreIntoIdAndTypeThatShapesTheValue() {
        new JiraProvider().createBugInJira("Coupon discount", "Steps: apply coupon", SCREENSHOT, "coupon.png");

        JsonPath bug = bug("Coupon discount");
        assertEquals("Regression suite", bug.getString("fields.customfield_10010"));
        assertEquals(Map.of("value", "Staging"), bug.getMap("fields.customfield_10011"));
        assertEquals(Map.of("id", "10301"), bug.getMap("fields.customfield_10012"));
    }

    @Test
    void automatedBugLoggingConfigGoesOnOnlyWhenTheAppAnswersAndNoOpenBugMatches() {
        String appStatus = JIRA_URL + "/status";

        assertFalse(new JiraProvider().automatedBugLoggingConfig("", ""));
        assertFalse(new JiraProvider().automatedBugLoggingConfig("http://localhost:1/status", "Customer's saved search"));
        assertFalse(new JiraProvider().automatedBugLoggingConfig(JIRA_URL + "/rest/api/2/priority", "Customer's saved search"));
        assertTrue(new JiraProvider().automatedBugLoggingConfig(appStatus, "Customer's saved search"));

        new JiraProvider().createBugInJira("Customer's saved search", "Steps: search", SCREENSHOT, "search.png");
        assertFalse(new JiraProvider().automatedBugLoggingConfig(appStatus, "Customer's saved search"));

        config.remove("LABEL_FIELD");
        assertTrue(new JiraProvider().automatedBugLoggingConfig(appStatus, "Guest checkout"));
        new JiraProvider().createBugInJira("Guest checkout", "Steps: order as guest", SCREENSHOT, "guest.png");
        assertFalse(new JiraProvider().automatedBugLoggingConfig(appStatus, "Guest checkout"));
    }

    @Test
    void checkEnvOfBugLoggingStopsAfterTheConfiguredRunOfFailures() {
        JiraProvider provider = new JiraProvider();
        System.clearProperty("CREATE_BUGS_IN_JIRA");
        assertFalse(provider.checkEnvOfBugLogging("failed"));

        System.setProperty("CREATE_BUGS_IN_JIRA", "yes");
        assertTrue(provider.checkEnvOfBugLogging("passed"));
        assertTrue(provider.checkEnvOfBugLogging("failed"));
        assertTrue(provider.checkEnvOfBugLogging("failed"));
        assertTrue(provider.checkEnvOfBugLogging("passed"));
        assertTrue(provider.checkEnvOfBugLogging("FAILED"));
        assertTrue(provider.checkEnvOfBugLogging("failed"));
        assertFalse(provider.checkEnvOfBugLogging("failed"));
        assertEquals("no", System.getProperty("CREATE_BUGS_IN_JIRA"));
        assertFalse(provider.checkEnvOfBugLogging("passed"));
    }

    private static JsonPath bug(String summary) {
        String key = jira().queryParam("jql", "summary ~ '" + summary + "'").get("/rest/api/2/search")
                .jsonPath().getString("issues[0].key");
        return jira().get("/rest/api/2/issue/" + key).jsonPath();
    }

    private static RequestSpecification jira() {
        return given().baseUri(JIRA_URL).auth().preemptive()
                .basic(System.getenv("Jira_User_Name"), System.getenv("Jira_Api_Key"));
    }
}
