// Stand-in for the core service: serves the REST layout written down in CoreTemplate from a JSON data file,
// so that the plugin runs against it over real HTTP. Start: java coreservice.CoreServiceStandIn PORT DATAFILE
package coreservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class CoreServiceStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode data;
    private final Map<String, ObjectNode> executions = new ConcurrentHashMap<>();

    private CoreServiceStandIn(JsonNode data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Core service stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the service on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, File dataFile) throws IOException {
        CoreServiceStandIn service = new CoreServiceStandIn(MAPPER.readTree(dataFile));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                reply(exchange, 401, MAPPER.createObjectNode().put("message", "Bad credentials"));
                return;
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            List<String> path = Arrays.stream(exchange.getRequestURI().getPath().split("/"))
                    .filter(s -> !s.isEmpty()).collect(Collectors.toList());
            if ("POST".equals(exchange.getRequestMethod()) && path.size() > 1 && path.get(path.size() - 1).equals("executions")) {
                JsonNode body = MAPPER.readTree(exchange.getRequestBody());
                execute(exchange, base, path.subList(0, path.size() - 1), user, body);
            } else if (path.size() == 2 && path.get(0).equals("executions") && executions.containsKey(path.get(1))) {
                reply(exchange, 200, execution(path.get(1)));
            } else if (path.equals(List.of("task-templates", "types"))) {
                reply(exchange, 200, types(base));
            } else if (path.size() == 3 && path.subList(0, 2).equals(List.of("task-templates", "types"))) {
                ArrayNode templates = MAPPER.createArrayNode();
                data.get("task-templates").fields().forEachRemaining(e -> {
                    if (e.getValue().path("type").asText().equals(path.get(2))) {
                        templates.add(render(e.getValue(), base + "/task-templates/" + e.getKey(), user));
                    }
                });
                reply(exchange, 200, templates);
            } else {
                JsonNode node = walk(path);
                if (node == null) {
                    reply(exchange, 404, MAPPER.createObjectNode().put("message", "Not found"));
                } else if (path.size() % 2 == 1) {
                    // a collection: its members
                    ArrayNode members = MAPPER.createArrayNode();
                    node.fields().forEachRemaining(e -> members.add(render(e.getValue(), base + exchange.getRequestURI().getPath() + "/" + e.getKey(), user)));
                    reply(exchange, 200, members);
                } else {
                    reply(exchange, 200, render(node, base + exchange.getRequestURI().getPath(), user));
                }
            }
        }
    }

    /** The user name when the basic authentication matches a user of the data file, else null. */
    private String authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] userAndPassword = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonNode password = data.get("users").get(userAndPassword[0]);
        return password != null && userAndPassword.length == 2 && password.asText().equals(userAndPassword[1]) ? userAndPassword[0] : null;
    }

    private JsonNode walk(List<String> path) {
        JsonNode node = data;
        for (String segment : path) {
            node = node.get(segment);
            if (node == null || !node.isObject()) {
                return null;
            }
        }
        return node;
    }

    private static boolean mayExecute(JsonNode node, String user) {
        for (JsonNode executor : node.path("executors")) {
            if (executor.asText().equals(user)) {
                return true;
            }
        }
        return false;
    }

    /** A resource: its own fields but the executors and nested collections, with its links. */
    private ObjectNode render(JsonNode node, String href, String user) {
        ObjectNode resource = MAPPER.createObjectNode();
        node.fields().forEachRemaining(e -> {
            if (!e.getValue().isObject() && !e.getKey().equals("executors")) {
                resource.set(e.getKey(), e.getValue());
            }
        });
        ObjectNode links = resource.putObject("links").put("self", href);
        if (mayExecute(node, user)) {
            links.put("execute", href + "/executions");
        }
        return resource;
    }

    private ObjectNode types(String base) {
        ObjectNode types = MAPPER.createObjectNode().put("displayName", "Task template types");
        ObjectNode links = types.putObject("links").put("self", base + "/task-templates/types");
        ObjectNode displayNames = types.putObject("linkDisplayNames");
        data.get("taskTemplateTypes").fields().forEachRemaining(e -> {
            links.put(e.getKey() + "-list", base + "/task-templates/types/" + e.getKey());
            displayNames.put(e.getKey() + "-list", e.getValue().asText());
        });
        return types;
    }

    private void execute(HttpExchange exchange, String base, List<String> path, String user, JsonNode body) throws IOException {
        JsonNode node = walk(path);
        if (node == null || path.size() % 2 == 1) {
            reply(exchange, 404, MAPPER.createObjectNode().put("message", "Not found"));
            return;
        }
        if (!mayExecute(node, user)) {
            // "task-templates" gives the type "TaskTemplate"
            String type = Arrays.stream(path.get(path.size() - 2).split("-"))
                    .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1)).collect(Collectors.joining()).replaceAll("s$", "");
            ObjectNode context = MAPPER.createObjectNode().put("type", type)
                    .put("displayName", node.get("displayName").asText()).put("username", user);
            context.putArray("accessTypes").add("EXECUTE");
            reply(exchange, 403, context);
            return;
        }
        List<String> parameters = new ArrayList<>();
        node.path("parameters").forEach(p -> parameters.add(p.get("name").asText()));
        ArrayNode validationResults = MAPPER.createArrayNode();
        body.path("properties").fieldNames().forEachRemaining(name -> {
            if (!parameters.contains(name)) {
                validationResults.addObject().put("message", "'" + name + "' is no parameter of " + node.get("displayName").asText());
            }
        });
        if (!validationResults.isEmpty()) {
            reply(exchange, 412, validationResults);
            return;
        }
        // a task runs the stages of its task template
        JsonNode template = walk(path.subList(0, 2));
        List<JsonNode> templateStages = new ArrayList<>();
        template.path("stages").forEach(templateStages::add);
        String errorMessage = null;
        for (JsonNode stage : body.path("stages")) {
            if (!templateStages.contains(stage)) {
                errorMessage = "Unknown stage '" + stage.asText() + "' of " + template.get("displayName").asText();
            }
        }
        String id = String.valueOf(executions.size() + 1);
        ObjectNode execution = MAPPER.createObjectNode().put("displayName", "Execution of " + node.get("displayName").asText())
                .put("startTime", System.currentTimeMillis()).put("errorMessage", errorMessage);
        execution.putObject("links").put("self", base + "/executions/" + id);
        executions.put(id, execution);
        reply(exchange, 201, execution(id));
    }

    /** The execution's state now: RUNNING for the data file's runSeconds, then FINISHED, or ERROR with its message. */
    private ObjectNode execution(String id) {
        ObjectNode execution = executions.get(id).deepCopy();
        long endTime = execution.remove("startTime").asLong() + data.get("runSeconds").asLong() * 1000;
        boolean ended = System.currentTimeMillis() >= endTime;
        boolean failed = !execution.get("errorMessage").isNull();
        execution.put("status", !ended ? "RUNNING" : failed ? "ERROR" : "FINISHED");
        if (ended) {
            execution.put("endTime", endTime);
        } else {
            execution.putNull("endTime").putNull("errorMessage");
        }
        return execution;
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
