/*
 * Stand-in for a Jira server, which does not run here. It serves the part of Jira's REST API v2
 * that the client stand-in calls and keeps its issues in memory; projects, issue types and
 * priorities come from jira-data.json beside this file. GET /status answers without auth; every
 * other path needs the Basic credentials the stand-in was started with.
 */
package jira_standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JiraStandInServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern ISSUE_PATH = Pattern.compile("/rest/api/2/issue/([^/]+)(/attachments)?");
    private static final Pattern PROJECT_PATH = Pattern.compile("/rest/api/2/project/([^/]+)");
    private static final Pattern JQL_TOKEN = Pattern.compile(
            "\\s*(?:(!=|=|~)|'((?:\\\\.|[^'\\\\])*)'|\"((?:\\\\.|[^\"\\\\])*)\"|([^\\s=!~'\"]+))");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Set<String> JQL_FIELDS = Set.of("project", "labels", "summary", "status");

    private final JsonNode data;
    private final String authorization;
    private final List<ObjectNode> issues = new ArrayList<>();
    private final Map<String, byte[]> attachmentContents = new HashMap<>();
    private HttpServer server;

    public JiraStandInServer(String username, String apiKey) throws IOException {
        data = JSON.readTree(new File("stubs/jira_standin/jira-data.json"));
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + apiKey).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Listens on the port of JIRA_URL in the shipped jiraConfig.properties.
     */
    public static void main(String[] args) throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/jiraConfig.properties")) {
            config.load(in);
        }
        int port = URI.create(config.getProperty("JIRA_URL")).getPort();
        new JiraStandInServer(System.getenv("Jira_User_Name"), System.getenv("Jira_Api_Key")).start(port);
        System.out.println("Jira stand-in listening on http://localhost:" + port);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = route(exchange);
        } catch (Exception e) {
            answer = error(400, e.getMessage(), Map.of());
        }
        byte[] body = JSON.writeValueAsBytes(answer.body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Answer route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/status")) {
            return new Answer(200, Map.of("state", "RUNNING"));
        }
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return error(401, "You are not authenticated. Authentication required to perform this operation.", Map.of());
        }
        Matcher issuePath = ISSUE_PATH.matcher(path);
        Matcher projectPath = PROJECT_PATH.matcher(path);
        if (method.equals("POST") && path.equals("/rest/api/2/issue")) {
            return createIssue(JSON.readTree(exchange.getRequestBody()).path("fields"), exchange);
        } else if (method.equals("GET") && issuePath.matches() && issuePath.group(2) == null) {
            // Query parameters such as fields or expand are ignored, and the whole stored issue is
            // returned, unlike Jira, which limits the response to the requested fields.
            ObjectNode issue = findIssue(issuePath.group(1));
            return issue == null ? error(404, "Issue Does Not Exist", Map.of()) : new Answer(200, issue);
        } else if (method.equals("POST") && issuePath.matches() && issuePath.group(2) != null) {
            return addAttachments(findIssue(issuePath.group(1)), exchange);
        } else if (method.equals("GET") && path.equals("/rest/api/2/search")) {
            return search(exchange.getRequestURI().getRawQuery());
        } else if (method.equals("GET") && projectPath.matches()) {
            JsonNode project = find(data.path("projects"), "key", projectPath.group(1));
            return project == null
                    ? error(404, "No project could be found with key '" + projectPath.group(1) + "'.", Map.of())
                    : new Answer(200, project);
        } else if (method.equals("GET") && path.equals("/rest/api/2/priority")) {
            return new Answer(200, data.path("priorities"));
        }
        return error(404, "No resource at " + method + " " + path, Map.of());
    }

    private Answer createIssue(JsonNode sent, HttpExchange exchange) {
        Map<String, String> errors = new LinkedHashMap<>();
        JsonNode project = find(data.path("projects"), "key", sent.path("project").path("key").asText());
        JsonNode issueType = find(data.path("issueTypes"), "id", sent.path("issuetype").path("id").asText());
        if (project == null) {
            errors.put("project", "valid project is required");
        }
        if (issueType == null) {
            errors.put("issuetype", "valid issue type is required");
        }
        if (sent.path("summary").asText().isBlank()) {
            errors.put("summary", "You must specify a summary of the issue.");
        }
        ObjectNode fields = JSON.createObjectNode();
        fields.set("project", project);
        fields.set("issuetype", issueType);
        fields.put("summary", sent.path("summary").asText());
        fields.set("description", sent.get("description"));
        fields.set("labels", sent.has("labels") ? sent.get("labels") : JSON.createArrayNode());
        if (project != null) {
            fields.set("components", named(project.path("components"), sent.path("components"), "Component", errors));
            fields.set("versions", named(project.path("versions"), sent.path("versions"), "Version", errors));
        }
        if (sent.has("priority")) {
            JsonNode priority = find(data.path("priorities"), "id", sent.path("priority").path("id").asText());
            if (priority == null) {
                errors.put("priority", "The priority selected is invalid.");
            }
            fields.set("priority", priority);
        }
        if (!errors.isEmpty()) {
            return error(400, null, errors);
        }
        // Custom fields are stored exactly as sent, with no check against any field configuration,
        // whereas Jira rejects custom fields that are unknown or not on the create screen.
        sent.fields().forEachRemaining(field -> {
            if (field.getKey().startsWith("customfield_")) {
                fields.set(field.getKey(), field.getValue());
            }
        });
        // Every new issue starts in status To Do, while Jira gives it the initial status of the
        // project's workflow.
        fields.putObject("status").put("name", "To Do");
        fields.putArray("attachment");

        String id = String.valueOf(10001 + issues.size());
        long inProject = issues.stream()
                .filter(i -> i.path("fields").path("project").equals(project)).count();
        ObjectNode issue = JSON.createObjectNode();
        issue.put("id", id);
        issue.put("key", project.path("key").asText() + "-" + (inProject + 1));
        issue.put("self", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/rest/api/2/issue/" + id);
        issue.set("fields", fields);
        issues.add(issue);
        return new Answer(201, Map.of("id", id, "key", issue.get("key"), "self", issue.get("self")));
    }

    /**
     * Resolves each sent {"name": …} or {"id": …} to the project's own entry.
     */
    private ArrayNode named(JsonNode known, JsonNode sent, String kind, Map<String, String> errors) {
        ArrayNode resolved = JSON.createArrayNode();
        for (JsonNode entry : sent) {
            String by = entry.has("id") ? "id" : "name";
            JsonNode match = find(known, by, entry.path(by).asText());
            if (match == null) {
                errors.put(kind.toLowerCase() + "s", kind + " '" + entry.path(by).asText() + "' is not valid");
            } else {
                resolved.add(match);
            }
        }
        return resolved;
    }

    private Answer addAttachments(ObjectNode issue, HttpExchange exchange) throws IOException {
        if (issue == null) {
            return error(404, "Issue Does Not Exist", Map.of());
        }
        if (!"no-check".equals(exchange.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
            return error(403, "XSRF check failed", Map.of());
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        ArrayNode added = JSON.createArrayNode();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher filename = FILENAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (!filename.find()) {
                continue;
            }
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String id = String.valueOf(20001 + attachmentContents.size());
            attachmentContents.put(id, content);
            ObjectNode attachment = added.addObject();
            // Each returned attachment has only id, filename and size, while Jira's attachment
            // objects also carry fields such as self, content, mimeType and author.
            attachment.put("id", id);
            attachment.put("filename", new String(filename.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            attachment.put("size", content.length);
        }
        ((ArrayNode) issue.path("fields").path("attachment")).addAll(added);
        return new Answer(200, added);
    }

    /**
     * Evaluates clauses of the form field op value joined by AND: = and != compare ignoring case,
     * and ~ matches when every word of the value is a word of the field. EMPTY or NULL, unquoted,
     * stands for no value.
     */
    private Answer search(String rawQuery) {
        String jql = "";
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (parameter.startsWith("jql=")) {
                jql = URLDecoder.decode(parameter.substring(4), StandardCharsets.UTF_8);
            }
        }
        List<String[]> clauses = new ArrayList<>();
        List<String> tokens = new ArrayList<>();
        Matcher token = JQL_TOKEN.matcher(jql);
        int at = 0;
        while (token.find(at) && token.start() == at) {
            String quoted = token.group(2) != null ? token.group(2) : token.group(3);
            tokens.add(quoted != null ? quoted.replaceAll("\\\\(.)", "$1")
                    : token.group(1) != null ? token.group(1) : token.group(4).matches("(?i)empty|null") ? "" : token.group(4));
            at = token.end();
        }
        if (!jql.substring(at).isBlank()) {
            return error(400, "Error in the JQL Query: " + jql, Map.of());
        }
        // Only field-operator-value clauses joined by AND are accepted, over project, labels,
        // summary and status; JQL that Jira accepts, such as OR, IN, ORDER BY or functions, gets a
        // 400 here.
        for (int i = 0; i < tokens.size(); i += 4) {
            if (i + 2 >= tokens.size() || !JQL_FIELDS.contains(tokens.get(i).toLowerCase())
                    || !Set.of("=", "!=", "~").contains(tokens.get(i + 1))
                    || (i + 3 < tokens.size() && !tokens.get(i + 3).equalsIgnoreCase("and"))) {
                return error(400, "Error in the JQL Query: " + jql, Map.of());
            }
            clauses.add(new String[] {tokens.get(i).toLowerCase(), tokens.get(i + 1), tokens.get(i + 2)});
        }
        List<ObjectNode> found = issues.stream()
                .filter(issue -> clauses.stream().allMatch(clause -> matches(issue.path("fields"), clause)))
                .collect(Collectors.toList());
        // The request's startAt and maxResults parameters are ignored and every match is returned
        // in one page with fixed startAt 0 and maxResults 50, unlike Jira, which pages results by
        // those parameters.
        return new Answer(200, Map.of("startAt", 0, "maxResults", 50, "total", found.size(), "issues", found));
    }

    private static boolean matches(JsonNode fields, String[] clause) {
        List<String> values = new ArrayList<>();
        switch (clause[0]) {
            case "project": values.add(fields.path("project").path("key").asText()); break;
            case "labels": fields.path("labels").forEach(label -> values.add(label.asText())); break;
            case "summary": values.add(fields.path("summary").asText()); break;
            default: values.add(fields.path("status").path("name").asText());
        }
        values.removeIf(String::isEmpty);
        switch (clause[1]) {
            case "=": return clause[2].isEmpty() ? values.isEmpty() : values.stream().anyMatch(clause[2]::equalsIgnoreCase);
            case "!=": return clause[2].isEmpty() ? !values.isEmpty() : values.stream().noneMatch(clause[2]::equalsIgnoreCase);
            // Text search here is plain word containment, with no wildcard or fuzzy matching like
            // Jira's ~ offers; a * in the value is treated as a separator and dropped.
            default: return values.stream().anyMatch(value -> words(value).containsAll(words(clause[2])));
        }
    }

    private static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }

    private ObjectNode findIssue(String keyOrId) {
        return issues.stream().filter(i -> i.path("key").asText().equals(keyOrId) || i.path("id").asText().equals(keyOrId))
                .findFirst().orElse(null);
    }

    private static JsonNode find(JsonNode entries, String field, String value) {
        for (JsonNode entry : entries) {
            if (entry.path(field).asText().equals(value)) {
                return entry;
            }
        }
        return null;
    }

    private static Answer error(int status, String message, Map<String, String> errors) {
        return new Answer(status, Map.of("errorMessages", message == null ? List.of() : List.of(message), "errors", errors));
    }

    private record Answer(int status, Object body) {
    }
}
