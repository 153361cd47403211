package com.ixtatec.assistant.stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the box server, the app's own server API that ApiClient calls (the app reaches it
 * through the system property box.api.url). It listens on 127.0.0.1 and serves the paths the app
 * calls, in the JSON shapes its beans read: {"rc":0,"msg":"ok","data":{...}}, or rc != 0 with the
 * reason in msg. Its lists (config, boxes, game versions, articles, charges, commodities, donation,
 * upgrade, share) come from stubs/server/data.json, where "{server}" stands for its own address;
 * accounts, orders, feedback and the analytics events posted to /events are kept in memory while
 * it runs.
 * <p>
 * Callers: /box/account/login finds or creates the account named in accountInfo.account and
 * returns its token. A request carries the caller's token in the "token" header (ApiClient sends
 * the one the app stored at login); /box/commodity/unlock spends that account's coins.
 * Purchases: /box/iap/order/create makes an order for a sku; /box/iap/order/verify accepts the
 * store purchase whose gpOrderInfo.developerPayload is that order id, whose commodityId is the
 * order's sku and whose purchase token (accountInfo.token) is the purchase's purchaseToken, once;
 * it credits the charge's coins to accountInfo.account.
 */
public class BoxServer {
    public static final File DATA_FILE = new File("stubs/server/data.json");

    private static class Account {
        String name;
        String token;
        int coins;
        int lv;
        Set<String> unlocked = new HashSet<>();
    }

    private static class Order {
        String sku;
        String purchaseToken;
    }

    private final HttpServer server;
    private final String url;
    private final JsonObject data;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final JsonArray events = new JsonArray();

    private BoxServer(File dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = new JsonParser().parse(text.replace("{server}", url)).getAsJsonObject();
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on a free port of 127.0.0.1 with the data of the given file.
     */
    public static BoxServer start(File dataFile) throws IOException {
        BoxServer boxServer = new BoxServer(dataFile);
        boxServer.server.start();
        return boxServer;
    }

    public String getUrl() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JsonObject> getFeedback() {
        return new ArrayList<>(feedback);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonElement body = null;
        String text = read(exchange.getRequestBody());
        int status = 200;
        JsonElement reply;
        try {
            body = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text);
        } catch (Exception e) {
            body = null;
        }
        if (path.equals("/events")) {
            if (exchange.getRequestMethod().equals("POST")) {
                events.add(body != null ? body : new JsonPrimitive(text));
                reply = ok(null);
            } else {
                reply = events;
            }
        } else if (body == null || !body.isJsonObject()) {
            reply = fail(1, "the body is not a JSON object");
        } else {
            reply = route(path, body.getAsJsonObject(), exchange.getRequestHeaders().getFirst("token"));
            if (reply == null) {
                status = 404;
                reply = fail(404, "no such path: " + path);
            }
        }
        byte[] bytes = new GsonBuilder().disableHtmlEscaping().create().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String path, JsonObject body, String token) {
        switch (path) {
            case "/box/app/get_config":
                return config();
            case "/box/app/get_list": {
                JsonObject result = new JsonObject();
                result.add("boxListTitle", data.get("boxListTitle"));
                result.add("boxList", data.get("boxes"));
                return ok(result);
            }
            case "/box/game/get_versions":
                return gameVersions();
            case "/box/article/get_list":
                return articles(body);
            case "/box/account/login":
                return login(body);
            case "/box/iap/order/create":
                return createOrder(body);
            case "/box/iap/order/verify":
                return verifyOrder(body);
            case "/box/commodity/unlock":
                return unlock(body, token);
            case "/box/donate/get_detail":
                return donation();
            case "/box/charge/get_charge_list": {
                JsonArray chargeList = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("charges")) {
                    chargeList.add(charge(element.getAsJsonObject()));
                }
                JsonObject result = new JsonObject();
                result.add("chargeList", chargeList);
                return ok(result);
            }
            case "/box/app/get_upgrade_info":
                return ok(data.get("upgrade"));
            case "/terraria_box/app_share": {
                JsonObject share = data.getAsJsonObject("share");
                JsonObject shareData = new JsonObject();
                for (String key : new String[]{"url", "desc", "title", "icon"}) {
                    shareData.add(key, share.get(key));
                }
                JsonObject result = new JsonObject();
                result.add("share_data", shareData);
                return ok(result);
            }
            case "/terraria_box/feedback": {
                String message = string(body, "message");
                if (message.isEmpty()) {
                    return fail(1, "the message is empty");
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("message", message);
                entry.addProperty("contacts", string(body, "contacts"));
                feedback.add(entry);
                JsonObject result = new JsonObject();
                result.addProperty("feedbackId", feedback.size());
                return ok(result);
            }
            default:
                return null;
        }
    }

    /**
     * The config of the data file, with the share data in the shape ConfigBean.Share reads.
     */
    private JsonObject config() {
        JsonObject result = data.getAsJsonObject("config").deepCopy();
        JsonObject share = data.getAsJsonObject("share");
        JsonObject configShare = new JsonObject();
        configShare.add("url", share.get("url"));
        configShare.add("iconUrl", share.get("icon"));
        configShare.add("title", share.get("title"));
        configShare.add("bannerUrl", share.get("bannerUrl"));
        configShare.add("desc", share.get("desc"));
        result.getAsJsonObject("config").add("share", configShare);
        return ok(result);
    }

    /**
     * The game versions, the latest (highest versionCode) first.
     */
    private JsonObject gameVersions() {
        List<JsonElement> versions = new ArrayList<>();
        data.getAsJsonArray("gameVersions").forEach(versions::add);
        versions.sort((a, b) -> b.getAsJsonObject().get("versionCode").getAsInt()
                - a.getAsJsonObject().get("versionCode").getAsInt());
        JsonArray gameList = new JsonArray();
        versions.forEach(gameList::add);
        JsonObject result = new JsonObject();
        result.add("game_list", gameList);
        return ok(result);
    }

    /**
     * One page of articles, newest first, "offset" of them (the page size). Page 0 is the first
     * page (a refresh); a later page starts after the article lastId, or, where that is unknown,
     * at page * offset.
     */
    private JsonObject articles(JsonObject body) {
        JsonArray articles = data.getAsJsonArray("articles");
        int size = body.has("offset") ? body.get("offset").getAsInt() : 10;
        int page = body.has("page") ? body.get("page").getAsInt() : 0;
        int from = Math.max(0, page * size);
        String lastId = string(body, "lastId");
        for (int i = 0; i < articles.size() && page > 0 && !lastId.isEmpty(); i++) {
            if (lastId.equals(string(articles.get(i).getAsJsonObject(), "contentId"))) {
                from = i + 1;
            }
        }
        JsonArray contentInfos = new JsonArray();
        for (int i = from; i < articles.size() && i < from + size; i++) {
            contentInfos.add(articles.get(i));
        }
        JsonObject result = new JsonObject();
        result.add("contentInfos", contentInfos);
        return ok(result);
    }

    private JsonObject login(JsonObject body) {
        JsonObject accountInfo = body.has("accountInfo") ? body.getAsJsonObject("accountInfo") : new JsonObject();
        String name = string(accountInfo, "account");
        if (name.isEmpty()) {
            return fail(1, "no account");
        }
        return ok(userData(account(name)));
    }

    private JsonObject createOrder(JsonObject body) {
        String sku = string(body, "sku");
        if (findCharge(sku) == null) {
            return fail(1, "unknown sku: " + sku);
        }
        Order order = new Order();
        order.sku = sku;
        String orderId = String.format("BOX%06d", orders.size() + 1);
        orders.put(orderId, order);
        JsonObject showMsg = new JsonObject();
        showMsg.addProperty("isShow", false);
        showMsg.addProperty("msg", "");
        JsonObject result = new JsonObject();
        result.addProperty("orderId", orderId);
        result.add("showMsg", showMsg);
        return ok(result);
    }

    private JsonObject verifyOrder(JsonObject body) {
        JsonObject accountInfo = body.has("accountInfo") ? body.getAsJsonObject("accountInfo") : new JsonObject();
        JsonObject purchase = body.has("gpOrderInfo") && body.get("gpOrderInfo").isJsonObject()
                ? body.getAsJsonObject("gpOrderInfo") : new JsonObject();
        String name = string(accountInfo, "account");
        String purchaseToken = string(accountInfo, "token");
        Order order = orders.get(string(purchase, "developerPayload"));
        if (order == null || order.purchaseToken != null) {
            return fail(2, "unknown order");
        }
        if (!order.sku.equals(string(accountInfo, "commodityId"))) {
            return fail(3, "the order is not for this commodity");
        }
        if (purchaseToken.isEmpty() || !purchaseToken.equals(string(purchase, "purchaseToken"))
                || tokenUsed(purchaseToken)) {
            return fail(4, "unknown purchase token");
        }
        if (name.isEmpty()) {
            return fail(1, "no account");
        }
        order.purchaseToken = purchaseToken;
        Account account = account(name);
        account.coins += findCharge(order.sku).get("coins").getAsInt();
        // What the account bought is its own: unlocking it costs nothing.
        account.unlocked.add(order.sku);
        return ok(userData(account));
    }

    private boolean tokenUsed(String purchaseToken) {
        for (Order order : orders.values()) {
            if (purchaseToken.equals(order.purchaseToken)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlocks a commodity for the account of the token, spending its price in coins; a commodity
     * already unlocked, or bought, costs nothing again.
     */
    private JsonObject unlock(JsonObject body, String token) {
        Account account = null;
        for (Account each : accounts.values()) {
            if (each.token.equals(token)) {
                account = each;
            }
        }
        if (account == null) {
            return fail(2, "not logged in");
        }
        String commodityId = string(body, "commodityId");
        JsonObject commodity = find(data.getAsJsonArray("commodities"), commodityId);
        if (commodity == null && !account.unlocked.contains(commodityId)) {
            return fail(1, "unknown commodity: " + commodityId);
        }
        int price = account.unlocked.contains(commodityId) ? 0 : commodity.get("coins").getAsInt();
        JsonObject result = new JsonObject();
        result.addProperty("commodityId", commodityId);
        result.addProperty("coins", price);
        if (account.coins < price) {
            result.addProperty("coinsLeft", account.coins);
            JsonObject refused = fail(3, "not enough coins");
            refused.add("data", result);
            return refused;
        }
        account.coins -= price;
        account.unlocked.add(commodityId);
        result.addProperty("coinsLeft", account.coins);
        return ok(result);
    }

    private JsonObject donation() {
        JsonObject donation = data.getAsJsonObject("donation");
        JsonArray donateList = new JsonArray();
        for (JsonElement id : donation.getAsJsonArray("commodityIds")) {
            JsonObject charge = findCharge(id.getAsString());
            if (charge != null) {
                JsonObject item = new JsonObject();
                item.add("commodityId", charge.get("commodityId"));
                item.add("commodityTitle", charge.get("commodityTitle"));
                item.add("price", charge.get("discountPrice"));
                donateList.add(item);
            }
        }
        JsonObject result = new JsonObject();
        result.add("title", donation.get("title"));
        result.add("desc", donation.get("desc"));
        result.add("donateList", donateList);
        return ok(result);
    }

    /**
     * A charge in the shape of the charge list's ChargeBean; it is a discount when the prices differ.
     */
    private static JsonObject charge(JsonObject charge) {
        JsonObject result = new JsonObject();
        for (String key : new String[]{"commodityId", "commodityTitle", "originalPrice", "discountPrice"}) {
            result.add(key, charge.get(key));
        }
        result.addProperty("isDiscount", !string(charge, "originalPrice").equals(string(charge, "discountPrice")));
        return result;
    }

    private JsonObject findCharge(String commodityId) {
        return find(data.getAsJsonArray("charges"), commodityId);
    }

    private static JsonObject find(JsonArray list, String commodityId) {
        for (JsonElement element : list) {
            if (string(element.getAsJsonObject(), "commodityId").equals(commodityId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Finds the account of this name, or opens it with the data file's starting coins and level.
     */
    private Account account(String name) {
        Account account = accounts.get(name);
        if (account == null) {
            JsonObject start = data.getAsJsonObject("newAccount");
            account = new Account();
            account.name = name;
            account.token = UUID.randomUUID().toString();
            account.coins = start.get("coins").getAsInt();
            account.lv = start.get("lv").getAsInt();
            accounts.put(name, account);
        }
        return account;
    }

    /**
     * The login and verify reply's data, as ChargeVerifyBean.DataBean reads it.
     */
    private static JsonObject userData(Account account) {
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("accountName", account.name);
        userInfo.addProperty("coins", account.coins);
        userInfo.addProperty("lv", account.lv);
        JsonObject result = new JsonObject();
        result.addProperty("token", account.token);
        result.add("userInfo", userInfo);
        return result;
    }

    private static JsonObject ok(JsonElement result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("rc", 0);
        reply.addProperty("msg", "ok");
        if (result != null) {
            reply.add("data", result);
        }
        return reply;
    }

    private static JsonObject fail(int rc, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("rc", rc);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
