// Stand-in for the app's backend (the prbapp API under Constants.BASE_URL), which can't be had here.
// A small HTTP server on 127.0.0.1 with real state: users by phone number, a fresh code for each
// register/resend "sent by SMS" (kept in the outbox and printed), sessions (Txn_ID), the free-game
// trial, favourites, play history, orders, payments and subscriptions. The games, FAQ, pages and
// plans come from catalog.json beside it; it serves the games' placeholder images and pages itself.
// Alone: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer [-Dbackend.port=8080]
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class BackendServer {

    static final int FREE_GAMES = 3;
    static final String MOST_POPULAR = "6";

    static class User {
        final String phone;
        String code;
        String txnId;
        int freeGames = FREE_GAMES;
        boolean subscribed;
        String subscribedOn = "-";
        String plan = "No active subscription";
        final Set<String> favourites = new LinkedHashSet<>();
        final List<String> played = new ArrayList<>();
        final Map<String, String> device = new HashMap<>();

        User(String phone) {
            this.phone = phone;
        }
    }

    static class Order {
        final User user;
        final JsonObject plan;
        final String checksum;

        Order(User user, JsonObject plan, String checksum) {
            this.user = user;
            this.plan = plan;
            this.checksum = checksum;
        }
    }

    private final HttpServer server;
    private final JsonObject catalog;
    private final Map<String, JsonObject> games = new LinkedHashMap<>();
    private final Map<String, JsonObject> categories = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] checksumKey = new byte[32];
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, User> usersByTxn = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();

    public BackendServer(int port) throws IOException {
        catalog = new JsonParser().parse(new InputStreamReader(
                BackendServer.class.getResourceAsStream("catalog.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement game : catalog.getAsJsonArray("games")) {
            games.put(str(game.getAsJsonObject(), "id"), game.getAsJsonObject());
        }
        for (JsonElement category : catalog.getAsJsonArray("categories")) {
            categories.put(str(category.getAsJsonObject(), "id"), category.getAsJsonObject());
        }
        random.nextBytes(checksumKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/prbapp/";
    }

    /** The last SMS sent to this phone number, or null. */
    public synchronized String outbox(String phone) {
        return outbox.get(phone);
    }

    /** The device details last sent for this session (info Page 6). */
    public synchronized Map<String, String> device(String txnId) {
        return new HashMap<>(usersByTxn.get(txnId).device);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(Integer.getInteger("backend.port", 8080));
        System.out.println("Backend stand-in at " + backend.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            if (path.startsWith("/img/") && games.containsKey(name.replace(".png", ""))) {
                send(exchange, 200, "image/png", image(games.get(name.replace(".png", ""))));
            } else if (path.startsWith("/play/") && games.containsKey(name)) {
                JsonObject game = games.get(name);
                String page = "<html><head><title>" + str(game, "name") + "</title></head><body><h1>"
                        + str(game, "name") + "</h1><p>" + categoryName(game) + " game</p></body></html>";
                send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                JsonElement body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                JsonElement reply = answer(name, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
                if (reply == null) {
                    send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonElement answer(String name, JsonObject request) {
        switch (name) {
            case "register":
                return register(str(request, "User_ID"));
            case "validate":
                return validate(usersByPhone.get(str(request, "User_ID")), str(request, "OTP"));
            case "info":
                return info(str(request, "Page"), usersByTxn.get(str(request, "Txn_ID")), request);
            case "category":
                return category(str(request, "Category_ID"), usersByTxn.get(str(request, "Txn_ID")), str(request, "TEXT"));
            case "profile":
                return profile(usersByTxn.get(str(request, "Txn_ID")));
            case "favorite":
                return favourite(usersByTxn.get(str(request, "Txn_ID")), str(request, "Content_ID"), str(request, "Action"));
            case "gameplay":
                return gameplay(usersByTxn.get(str(request, "Txn_ID")), str(request, "Content_ID"));
            case "checkout":
                return checkout(usersByTxn.get(str(request, "Txn_ID")), str(request, "PlanID"));
            case "paymentstatus":
                return paymentStatus(request);
            case "unregister":
                return unregister(usersByTxn.get(str(request, "Txn_ID")), str(request, "Action"));
            case "exitapp":
                return object("ExitApp", usersByTxn.containsKey(str(request, "Txn_ID")) ? "200" : "401");
            default:
                return null;
        }
    }

    // register and resend: a valid ten-digit number gets a fresh code by SMS
    private JsonElement register(String phone) {
        if (!phone.matches("\\d{10}")) {
            return wrap("register", object("Desc", "Please enter a valid 10 digit mobile no.", "Mvalidate", "fail"));
        }
        User user = usersByPhone.get(phone);
        if (user == null) {
            user = new User(phone);
            usersByPhone.put(phone, user);
        }
        String previous = user.code;
        do {
            user.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        } while (user.code.equals(previous));
        String sms = user.code + " is your OTP to sign in. Do not share it with anyone.";
        outbox.put(phone, sms);
        System.out.println("SMS to " + phone + ": " + sms);
        return wrap("register", object("Desc", "OTP sent to your mobile no.", "Mvalidate", "success", "User_ID", phone));
    }

    private JsonElement validate(User user, String otp) {
        if (user == null || user.code == null || !user.code.equals(otp)) {
            return wrap("register", object("Desc", "Invalid OTP. Please try again.", "Status", "fail"));
        }
        user.code = null;
        boolean newUser = user.txnId == null;
        if (newUser) {
            user.txnId = Long.toString(Math.abs(random.nextLong()), 36);
            usersByTxn.put(user.txnId, user);
        }
        JsonObject reply = object("Desc", "OTP verified successfully.", "Status", status(user), "User_ID", user.phone,
                "Txn_ID", user.txnId, "FreeGames", String.valueOf(user.freeGames), "Country", "IN", "Mvalidate", "success");
        if (newUser) {
            reply.addProperty("Message", "You have got " + FREE_GAMES + " free games to play.");
        }
        return wrap("register", reply);
    }

    private JsonElement info(String page, User user, JsonObject request) {
        switch (page) {
            case "1":
                return wrap("Data", catalog.get("faq"));
            case "2":
                return wrap("About_us", object("Data", str(catalog, "about")));
            case "4":
                return wrap("TnC", object("Data", str(catalog, "terms")));
            case "6":
                if (user == null) {
                    return wrap("Info", object("Status", "fail"));
                }
                for (String key : new String[]{"deviceid", "imei", "osversion", "handset"}) {
                    user.device.put(key, str(request, key));
                }
                return wrap("Info", object("Status", "success"));
            case "7":
                return catalog.get("plans");
            case "8":
                return user == null ? object("SubscriptionStatus", "unsubscribed", "UserID", "", "FreeGames", "0")
                        : object("SubscriptionStatus", status(user), "UserID", user.txnId, "FreeGames", String.valueOf(user.freeGames));
            case "10":
                JsonArray menu = new JsonArray();
                for (JsonObject category : categories.values()) {
                    menu.add(object("id", str(category, "id"), "name", str(category, "name")));
                }
                return menu;
            default:
                return null;
        }
    }

    private JsonElement category(String id, User user, String text) {
        switch (id) {
            case "0":
                JsonObject rows = new JsonObject();
                for (String category : categories.keySet()) {
                    rows.add(str(categories.get(category), "name").replace(" ", ""), games(user, category, null));
                }
                return rows;
            case "50":
                return games(user, null, "banner");
            case "51":
                JsonArray favourites = new JsonArray();
                for (String game : user == null ? new LinkedHashSet<String>() : user.favourites) {
                    favourites.add(game(games.get(game), user));
                }
                return favourites.size() == 0 ? wrap("Category", object("CategoryDesc", "No Favourite Game found."))
                        : wrap("Gamedata", favourites);
            case "99":
                JsonArray found = new JsonArray();
                for (JsonObject game : games.values()) {
                    if (!text.trim().isEmpty() && str(game, "name").toLowerCase(Locale.ROOT).contains(text.trim().toLowerCase(Locale.ROOT))) {
                        found.add(game(game, user));
                    }
                }
                return found.size() == 0 ? wrap("Category", object("Desc", "No game found for \"" + text + "\"."))
                        : wrap("Gamedata", found);
            default:
                return games(user, id, null);
        }
    }

    private JsonArray games(User user, String category, String flag) {
        JsonArray list = new JsonArray();
        for (JsonObject game : games.values()) {
            boolean popular = game.has("popular") && game.get("popular").getAsBoolean();
            if (flag != null ? game.has(flag) : MOST_POPULAR.equals(category) ? popular : str(game, "category").equals(category)) {
                list.add(game(game, user));
            }
        }
        return list;
    }

    private JsonObject game(JsonObject game, User user) {
        String base = baseUrl().replace("/prbapp/", "/");
        String id = str(game, "id");
        return object("id", id, "name", str(game, "name"), "category", categoryName(game),
                "fav", user != null && user.favourites.contains(id) ? "1" : "0", "imageurl", base + "img/" + id + ".png",
                "url", base + "play/" + id, "rating", str(game, "rating"), "ori", str(game, "ori"));
    }

    private JsonElement profile(User user) {
        if (user == null) {
            return null;
        }
        JsonArray played = new JsonArray();
        for (String game : user.played) {
            played.add(game(games.get(game), user));
        }
        JsonObject reply = wrap("Gamedata", played);
        reply.add("profile", object("SubscriptionDate", user.subscribedOn, "SubscriptionDetails", user.plan,
                "LastRenewalDate", user.subscribedOn));
        return reply;
    }

    private JsonElement favourite(User user, String gameId, String action) {
        if (user == null || !games.containsKey(gameId)) {
            return wrap("favourite", object("Desc", "This game could not be found.", "Status", "fail"));
        }
        if ("1".equals(action)) {
            user.favourites.add(gameId);
            return wrap("favourite", object("Desc", str(games.get(gameId), "name") + " added to favourites.", "Status", "success"));
        }
        user.favourites.remove(gameId);
        return wrap("favourite", object("Desc", str(games.get(gameId), "name") + " removed from favourites.", "Status", "success"));
    }

    // A play is recorded for subscribers, and for others while their free games last (one is spent).
    private JsonElement gameplay(User user, String gameId) {
        if (user == null || !games.containsKey(gameId) || !user.subscribed && user.freeGames <= 0) {
            return wrap("history", object("Status", "fail"));
        }
        if (!user.subscribed) {
            user.freeGames--;
        }
        user.played.remove(gameId);
        user.played.add(gameId);
        return wrap("history", object("Status", "success"));
    }

    private JsonElement checkout(User user, String planId) {
        JsonArray reply = new JsonArray();
        for (JsonElement plan : catalog.getAsJsonArray("plans")) {
            if (user != null && str(plan.getAsJsonObject(), "PlanID").equals(planId)) {
                String orderId = "ORD" + Long.toString(Math.abs(random.nextLong()), 36);
                String amount = str(plan.getAsJsonObject(), "amount");
                Order order = new Order(user, plan.getAsJsonObject(), checksum(str(catalog, "merchant") + "|" + orderId + "|" + amount));
                orders.put(orderId, order);
                reply.add(object("Merchant_ID", str(catalog, "merchant"), "Order_ID", orderId, "checksum", order.checksum, "Amount", amount));
            }
        }
        return reply;
    }

    // Only a TXN_SUCCESS whose checksum matches the order's subscribes its user.
    private JsonElement paymentStatus(JsonObject request) {
        String status = str(request, "STATUS");
        if (!"TXN_SUCCESS".equals(status) && !"PENDING".equals(status)) {
            return object("Status", "FAILURE", "Msg", "Payment failed: " + str(request, "RESPMSG"));
        }
        Order order = orders.get(str(request, "ORDERID"));
        if (order == null || !str(catalog, "merchant").equals(str(request, "MID")) || !order.checksum.equals(str(request, "CHECKSUMHASH"))) {
            return object("Status", "FAILURE", "Msg", "The payment could not be verified.");
        }
        if ("PENDING".equals(status)) {
            return object("Status", "PENDING", "Msg", "Your payment is pending.");
        }
        orders.remove(str(request, "ORDERID"));
        order.user.subscribed = true;
        order.user.subscribedOn = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date());
        order.user.plan = str(order.plan, "duration") + " plan, Rs " + str(order.plan, "amount");
        return object("Status", "SUCCESS", "Msg", "Payment successful. You can now play all games.");
    }

    private JsonElement unregister(User user, String action) {
        if (user == null || !user.subscribed) {
            return wrap("unregister", object("Desc", "You have no active subscription.", "Status", "fail"));
        }
        if ("1".equals(action)) {
            user.subscribed = false;
            user.plan = "No active subscription";
            return wrap("unregister", object("Desc", "You have been unsubscribed successfully.", "Status", "success"));
        }
        return wrap("unregister", object("Desc", "You are subscribed to the " + user.plan + ".", "Status", "success"));
    }

    private static String status(User user) {
        return user.subscribed ? "subscribed" : "unsubscribed";
    }

    private String categoryName(JsonObject game) {
        return str(categories.get(str(game, "category")), "name");
    }

    private byte[] image(JsonObject game) throws IOException {
        BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(str(categories.get(str(game, "category")), "color")));
        graphics.fillRect(0, 0, 160, 100);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String checksum(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(checksumKey, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject object(String... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }
}
