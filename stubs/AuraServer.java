/*
 * Stand-in for the Aura API (bpm-service and business-core-service), which can't be had here.
 * It serves only the four calls that AuraAuthenticator makes, on localhost, with the JDK alone:
 *
 *   java stubs/AuraServer.java PORT TOKEN ITEMS_FILE
 *
 * ITEMS_FILE holds the OTP items, one a line: name,retryDuration,validityDuration,isActive
 * (durations in seconds). A sent SMS is printed as one line with the number and the code.
 * Any call whose Authorization header is not TOKEN answers 401.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AuraServer {

    record Item(String name, int retryDuration, int validityDuration, boolean isActive) {
        String toJson() {
            UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
            return "{\"id\":\"" + id + "\",\"keyFormatId\":\"" + id + "\",\"name\":" + quote(name)
                    + ",\"retryDuration\":" + retryDuration + ",\"validityDuration\":" + validityDuration
                    + ",\"isActive\":" + isActive + "}";
        }
    }

    record Sent(Item item, String code, long sentAt) {
    }

    private static final Map<String, Item> items = new ConcurrentHashMap<>();
    private static final Map<String, Sent> transactions = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final AtomicLong keys = new AtomicLong();
    private static final Pattern TRANSACTION = Pattern.compile("/business-core-service/otp-items/by-transaction-id/([^/]+)/(confirm|retry)");

    public static void main(String[] args) throws IOException {
        String token = args[1];
        for (String line : Files.readAllLines(Path.of(args[2]))) {
            String[] f = line.split(",");
            if (f.length == 4 && !line.startsWith("#")) {
                items.put(f[0].trim(), new Item(f[0].trim(), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()), Boolean.parseBoolean(f[3].trim())));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                if (!token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "");
                } else {
                    route(exchange);
                }
            } catch (RuntimeException e) {
                send(exchange, 500, "");
            }
        });
        server.start();
        System.out.println("Aura stand-in on http://localhost:" + args[0] + " with items " + items.keySet());
    }

    private static void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher transaction = TRANSACTION.matcher(path);
        if (path.equals("/business-core-service/otp-items") && exchange.getRequestMethod().equals("GET")) {
            String name = field(query.getOrDefault("filter", ""), "name");
            Item item = items.get(name);
            send(exchange, 200, item == null ? "[]" : "[" + item.toJson() + "]");
        } else if (path.equals("/bpm-service/by-bpmn-process-id/create-instance") && exchange.getRequestMethod().equals("POST")) {
            createInstance(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else if (transaction.matches() && exchange.getRequestMethod().equals("GET")) {
            Sent sent = transactions.get(transaction.group(1));
            if (sent == null) {
                error(exchange, "TransactionNotFound", "No OTP was sent under transaction " + transaction.group(1));
                return;
            }
            long age = System.currentTimeMillis() - sent.sentAt();
            boolean answer = transaction.group(2).equals("confirm")
                    ? sent.code().equals(query.get("oneTimePassword")) && age < sent.item().validityDuration() * 1000L
                    : age >= sent.item().retryDuration() * 1000L;
            send(exchange, 200, Boolean.toString(answer));
        } else {
            send(exchange, 404, "");
        }
    }

    private static void createInstance(HttpExchange exchange, String body) throws IOException {
        String phoneNumber = field(body, "phoneNumber");
        String otpName = field(body, "otpName");
        Item item = items.get(otpName);
        if (!"send-sms-otp-bpm".equals(field(body, "bpmnProcessId"))) {
            error(exchange, "UnknownProcess", "Unknown bpmnProcessId");
        } else if (item == null || !item.isActive()) {
            error(exchange, "OtpItemNotActive", "No active OTP item named " + otpName);
        } else if (phoneNumber == null || phoneNumber.isBlank()) {
            error(exchange, "PhoneNumberRequired", "The phone number is empty");
        } else {
            String code = String.format("%06d", random.nextInt(1_000_000));
            String transactionId = UUID.randomUUID().toString();
            transactions.put(transactionId, new Sent(item, code, System.currentTimeMillis()));
            System.out.println("SMS to " + phoneNumber + ": code " + code + " (transaction " + transactionId + ")");
            long key = keys.incrementAndGet();
            send(exchange, 200, "{\"processDefinitionKey\":1,\"bpmnProcessId\":\"send-sms-otp-bpm\",\"version\":1,\"processInstanceKey\":"
                    + key + ",\"variables\":{\"transactionId\":\"" + transactionId + "\"}}");
        }
    }

    /** The string value of a JSON field, found by its name; null when it isn't there. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String raw) {
        if (raw == null) {
            return Map.of();
        }
        return Arrays.stream(raw.split("&")).map(p -> p.split("=", 2)).collect(Collectors.toMap(
                p -> URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                p -> p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "", (a, b) -> a));
    }

    private static void error(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 400, "{\"error\":{\"code\":" + quote(code) + ",\"message\":" + quote(message) + "}}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
