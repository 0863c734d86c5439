/*
 * Stand-in for the VSE manager registry's REST API, for the example and the tests: it commands no
 * VSE, it keeps the VSEs and their services in memory and answers from what it is sent. It listens
 * on localhost, over HTTPS when given a keystore. Arguments: port user password [keystore password]
 */
package registry;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class RegistryStub {

    private static final Gson GSON = new Gson();
    private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    private final String credentials;
    /** VSE name to service name to the service's JSON, with its "state". */
    private final Map<String, Map<String, JsonObject>> vses = new TreeMap<>();

    private RegistryStub(String credentials) {
        this.credentials = credentials;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
        System.out.println("Registry stand-in listening on localhost:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port; the server's address tells which. */
    public static HttpServer start(int port, String user, String password, String keystore, String keystorePassword) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server = HttpServer.create();
        if (keystore != null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream is = new FileInputStream(keystore)) {
                keyStore.load(is, keystorePassword.toCharArray());
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, keystorePassword.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            server = HttpsServer.create();
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(sslContext));
        }
        server.bind(address, 0);
        server.createContext("/", new RegistryStub(Credentials.basic(user, password))::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String method = exchange.getRequestMethod();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = exchange.getRequestBody().read()) >= 0; ) {
            bytes.write(b);
        }
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        int status = 200;
        JsonElement answer = null;
        try {
            if (path[path.length - 1].equals("authenticateAndAuthorize")) {
                Map<String, String> form = new HashMap<>();
                for (String field : body.split("&")) {
                    form.put(field.split("=")[0], URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
                }
                status = credentials.equals(Credentials.basic(form.get("username"), form.get("password"))) ? 200 : 401;
            } else if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (method.equals("GET")) {
                JsonArray vseArray = new JsonArray();
                vses.forEach((name, services) -> {
                    JsonObject vse = new JsonObject();
                    vse.addProperty("name", name);
                    vse.add("VirtualService", GSON.toJsonTree(services.values()));
                    vseArray.add(vse);
                });
                JsonObject list = new JsonObject();
                list.add("Vse", vseArray);
                answer = list;
            } else if (path[0].equals("api") && path.length == 6 && path[5].endsWith("Services")) {
                JsonArray services = new JsonArray();
                for (JsonElement name : GSON.fromJson(body, JsonArray.class)) {
                    services.add(act(service(path[3], name.getAsString()), path[5].replace("Services", "")));
                }
                answer = services;
            } else if (path[0].equals("api") && path.length == 6) {
                Map<String, String> parts = parts(exchange, bytes);
                String name = parts.get("file.name").replaceFirst("\\.[^.]*$", "");
                boolean replace = path[5].equals("deployMar") && "true".equals(parts.get("redeployWhenExists"));
                answer = withBytes(add(exchange, path[3], name, replace), parts);
            } else if (path[0].equals("api") && path.length == 7) {
                answer = act(service(path[3], path[4]), path[6]);
            } else if (method.equals("PUT")) {
                answer = update(service(path[3], path[4]), body);
            } else if (method.equals("DELETE")) {
                service(path[3], path[4]);
                vses.get(path[3]).remove(path[4]);
                status = 204;
            } else if (path.length == 6) {
                JsonObject config = GSON.fromJson(parts(exchange, bytes).get("config"), JsonObject.class);
                JsonObject service = add(exchange, path[4], config.getAsJsonObject("virtualService").get("name").getAsString(), false).deepCopy();
                service.add("recordingEndpoint", config.getAsJsonObject("transportProtocol").get("recordingEndpoint"));
                answer = service;
            } else {
                answer = withBytes(service(path[4], path[6]), parts(exchange, bytes));
            }
        } catch (StubException e) {
            status = e.status;
        }
        byte[] out = answer == null ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JsonObject add(HttpExchange exchange, String vse, String name, boolean replace) throws StubException {
        Map<String, JsonObject> services = vses.computeIfAbsent(vse, key -> new TreeMap<>());
        if (services.containsKey(name) && !replace) {
            throw new StubException(409);
        }
        String scheme = exchange instanceof HttpsExchange ? "https://" : "http://";
        JsonObject service = new JsonObject();
        service.addProperty("name", name);
        service.addProperty("href", scheme + exchange.getRequestHeaders().getFirst("Host") + "/api/Dcm/VSEs/" + vse + "/" + name + "/");
        // Every added service gets these same fixed settings and the state stopped, whatever the
        // uploaded archive holds; the archive is only counted in bytes and never read, whereas a
        // real registry deploys the archive onto the VSE.
        service.addProperty("ModelName", name);
        service.addProperty("Capacity", 1);
        service.addProperty("ThinkScale", 100);
        service.addProperty("AutoRestartEnabled", false);
        service.addProperty("ExecutionMode", "EFFICIENT");
        service.addProperty("state", "stopped");
        services.put(name, service);
        return service;
    }

    private JsonObject service(String vse, String name) throws StubException {
        JsonObject service = vses.getOrDefault(vse, new HashMap<>()).get(name);
        if (service == null) {
            throw new StubException(404);
        }
        return service;
    }

    private static JsonObject act(JsonObject service, String action) throws StubException {
        if (!action.equals("start") && !action.equals("stop")) {
            throw new StubException(400);
        }
        // Start and stop only switch this stored state between running and stopped; unlike a real
        // registry, no VSE is told, so the service never answers any traffic.
        service.addProperty("state", action.equals("start") ? "running" : "stopped");
        return service;
    }

    private static JsonObject update(JsonObject service, String xml) throws StubException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            if (!service.get("href").getAsString().equals(document.getDocumentElement().getAttribute("href") + "/")) {
                throw new StubException(400);
            }
            Function<String, String> text = element -> document.getElementsByTagName(element).item(0).getTextContent();
            service.addProperty("ModelName", text.apply("ModelName"));
            service.addProperty("Capacity", Integer.parseInt(text.apply("Capacity")));
            service.addProperty("ThinkScale", Integer.parseInt(text.apply("ThinkScale")));
            service.addProperty("AutoRestartEnabled", Boolean.parseBoolean(text.apply("AutoRestartEnabled")));
            service.addProperty("ExecutionMode", text.apply("ExecutionMode"));
            return service;
        } catch (Exception e) {
            throw new StubException(400);
        }
    }

    /** The service's JSON plus the byte count of the archive part "file". */
    private static JsonObject withBytes(JsonObject service, Map<String, String> parts) {
        JsonObject answer = service.deepCopy();
        answer.addProperty("bytes", parts.get("file").length());
        return answer;
    }

    /**
     * The multipart parts by name, each part's file name under its name + ".name". ISO-8859-1 keeps
     * one char per byte, so archive sizes stay byte counts.
     */
    private static Map<String, String> parts(HttpExchange exchange, ByteArrayOutputStream bytes) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd > 0 && name.find()) {
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
                parts.put(name.group(1) + ".name", name.group(2));
            }
        }
        return parts;
    }

    private static class StubException extends Exception {
        private final int status;

        StubException(int status) {
            this.status = status;
        }
    }
}
