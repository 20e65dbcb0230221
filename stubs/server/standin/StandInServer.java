package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's backend server, which is not part of this code. It answers every request
 * that the app sends, on this machine, from its data file (stubs/server/data.json, or the file that
 * the system property haifu.data names): login checks the password and issues a token, logout drops
 * it, and an unknown token is refused with code 401 (expired). Orders are filtered, paged (10 a page,
 * newest first) and summed for the statement; a user sees the orders of its stores only: a merchant
 * (role 0) all of its own, a store manager (1) or a clerk (other roles) its store. A test can make a
 * path fail through FAULTS.
 */
public class StandInServer {

    private static final int PAGE_SIZE = 10;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final JsonObject data;
    private final List<JsonObject> orders = new ArrayList<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    /** Paths that fail: answered with this HTTP status, or with 0 by dropping the connection. */
    public static final Map<String, Integer> FAULTS = new ConcurrentHashMap<>();

    public StandInServer(String dataFile) throws IOException, ParseException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : data.getAsJsonArray("orders")) {
            JsonObject order = element.getAsJsonObject().deepCopy();
            order.addProperty("payTime", timeFormat.parse(order.get("payTime").getAsString()).getTime());
            order.addProperty("storeName", store(order.get("storeId").getAsInt()).get("name").getAsString());
            orders.add(order);
        }
        orders.sort((a, b) -> Long.compare(b.get("payTime").getAsLong(), a.get("payTime").getAsLong()));
    }

    /**
     * Starts a stand-in on a free port of this machine and points the app at it (haifu.baseUrl),
     * unless the app is pointed at a server already.
     */
    public static synchronized void startForApp() throws IOException, ParseException {
        if (System.getProperty("haifu.baseUrl") == null) {
            int port = new StandInServer(System.getProperty("haifu.data", "stubs/server/data.json")).start(0);
            System.setProperty("haifu.baseUrl", "http://localhost:" + port);
        }
    }

    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Integer fault = FAULTS.get(exchange.getRequestURI().getPath());
        if (fault != null) {
            if (fault > 0) {
                exchange.sendResponseHeaders(fault, -1);
            }
            exchange.close();
            return;
        }
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        byte[] body;
        try {
            body = answer(exchange.getRequestURI().getPath(), params, exchange.getRequestHeaders().getFirst("token"))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (ParseException | RuntimeException e) {
            body = reply(false, 400, "请求有误: " + e.getMessage(), JsonNull.INSTANCE).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static JsonObject reply(boolean success, int code, String message, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        reply.addProperty("code", code);
        reply.addProperty("err_msg", message);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject ok(JsonElement data) {
        return reply(true, 200, null, data);
    }

    private JsonObject answer(String path, Map<String, String> params, String token) throws ParseException {
        if (path.equals("/main/app/login")) {
            for (JsonElement user : data.getAsJsonArray("users")) {
                JsonObject candidate = user.getAsJsonObject();
                if (candidate.get("username").getAsString().equals(params.get("username"))
                        && candidate.get("password").getAsString().equals(params.get("password"))) {
                    String newToken = UUID.randomUUID().toString();
                    tokens.put(newToken, candidate);
                    return ok(new JsonPrimitive(newToken));
                }
            }
            return reply(false, 400, "账号或密码错误", JsonNull.INSTANCE);
        }
        JsonObject user = token == null ? null : tokens.get(token);
        if (user == null) {
            return reply(false, 401, "登录已过期，请重新登录", JsonNull.INSTANCE);
        }
        int role = user.get("role").getAsInt();
        List<JsonObject> visible = orders.stream().filter(order -> sees(user, order)).collect(Collectors.toList());
        switch (path) {
            case "/main/componentList":
                return ok(data.get("components"));
            case "/main/app/search-my-details":
                JsonObject details = new JsonObject();
                details.addProperty("role", role);
                details.addProperty("merchantName", user.get("merchant").getAsString());
                details.addProperty("storeName", role == 0 ? "全部门店" : store(user.get("storeId").getAsInt()).get("name").getAsString());
                return ok(details);
            case "/main/app/role-function":
                return ok(data.getAsJsonObject("roleFunctions").get(String.valueOf(role)));
            case "/main/app/logout":
                tokens.remove(token);
                return ok(JsonNull.INSTANCE);
            case "/main/app/store-list":
                JsonArray stores = new JsonArray();
                for (JsonElement store : data.getAsJsonArray("stores")) {
                    if (sees(user, store.getAsJsonObject().get("id").getAsInt())) {
                        stores.add(store);
                    }
                }
                return ok(stores);
            case "/order/app/list":
                int storeId = Integer.parseInt(params.get("storeId"));
                int status = Integer.parseInt(params.get("status"));
                String orderNumber = params.get("orderNumber");
                int pageNo = Integer.parseInt(params.get("pageNo"));
                return ok(toArray(inRange(visible, params).stream()
                        .filter(order -> storeId <= 0 || order.get("storeId").getAsInt() == storeId)
                        .filter(order -> status == -1 || order.get("status").getAsInt() == status)
                        .filter(order -> orderNumber.isEmpty() || order.get("orderNumber").getAsString().equals(orderNumber))
                        .skip((long) (pageNo - 1) * PAGE_SIZE).limit(PAGE_SIZE).collect(Collectors.toList())));
            case "/order/app/info":
            case "/order/app/store-info":
            case "/order/app/clerk-info":
                for (JsonObject order : visible) {
                    if (order.get("orderNumber").getAsString().equals(params.get("orderNumber"))) {
                        return ok(order);
                    }
                }
                return reply(false, 400, "订单不存在", JsonNull.INSTANCE);
            case "/order/app/print-statistics":
                return ok(statistics(flows(visible, params), params));
            case "/order/app/print-list":
                JsonArray lines = new JsonArray();
                for (JsonObject order : flows(visible, params)) {
                    JsonObject line = new JsonObject();
                    line.add("type", order.get("payType"));
                    line.add("orderAmount", order.get("amount"));
                    line.add("payTime", order.get("payTime"));
                    lines.add(line);
                }
                return ok(lines);
            default:
                return reply(false, 404, "没有这个接口: " + path, JsonNull.INSTANCE);
        }
    }

    private JsonObject store(int id) {
        for (JsonElement store : data.getAsJsonArray("stores")) {
            if (store.getAsJsonObject().get("id").getAsInt() == id) {
                return store.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("no store " + id);
    }

    private boolean sees(JsonObject user, int storeId) {
        if (user.get("role").getAsInt() == 0) {
            return store(storeId).get("merchant").equals(user.get("merchant"));
        }
        return user.get("storeId").getAsInt() == storeId;
    }

    private boolean sees(JsonObject user, JsonObject order) {
        return sees(user, order.get("storeId").getAsInt());
    }

    /** The orders within timeStart and timeEnd, each bound left out when it is empty. */
    private List<JsonObject> inRange(List<JsonObject> list, Map<String, String> params) throws ParseException {
        long start = bound(params.get("timeStart"), Long.MIN_VALUE);
        long end = bound(params.get("timeEnd"), Long.MAX_VALUE);
        return list.stream().filter(order -> order.get("payTime").getAsLong() >= start && order.get("payTime").getAsLong() <= end)
                .collect(Collectors.toList());
    }

    private long bound(String time, long none) throws ParseException {
        return time == null || time.isEmpty() ? none : timeFormat.parse(time).getTime();
    }

    /** The statement's orders: paid (status 0) or refunded (3) within the range, oldest first. */
    private List<JsonObject> flows(List<JsonObject> visible, Map<String, String> params) throws ParseException {
        List<JsonObject> flows = inRange(visible, params).stream()
                .filter(order -> order.get("status").getAsInt() == 0 || order.get("status").getAsInt() == 3)
                .collect(Collectors.toList());
        Collections.reverse(flows);
        return flows;
    }

    private JsonObject statistics(List<JsonObject> flows, Map<String, String> params) throws ParseException {
        int[] numbers = new int[3];   // WeChat Pay, Alipay, refunds
        double[] amounts = new double[3];
        double amount = 0;
        for (JsonObject order : flows) {
            int kind = order.get("status").getAsInt() == 3 ? 2 : order.get("payType").getAsInt();
            numbers[kind]++;
            amounts[kind] += order.get("amount").getAsDouble();
            amount += order.get("amount").getAsDouble();
        }
        long first = flows.isEmpty() ? 0 : flows.get(0).get("payTime").getAsLong();
        long last = flows.isEmpty() ? 0 : flows.get(flows.size() - 1).get("payTime").getAsLong();
        JsonObject statistics = new JsonObject();
        statistics.addProperty("number", flows.size());
        statistics.addProperty("amount", round(amount));
        statistics.addProperty("wxNumber", numbers[0]);
        statistics.addProperty("wxAmount", round(amounts[0]));
        statistics.addProperty("aliNumber", numbers[1]);
        statistics.addProperty("aliAmount", round(amounts[1]));
        statistics.addProperty("refundNumber", numbers[2]);
        statistics.addProperty("refundAmount", round(amounts[2]));
        statistics.addProperty("startTime", bound(params.get("timeStart"), first));
        statistics.addProperty("endTime", bound(params.get("timeEnd"), last));
        return statistics;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(array::add);
        return array;
    }
}
