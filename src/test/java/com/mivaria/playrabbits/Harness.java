package com.mivaria.playrabbits;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Function;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Starts the backend stand-in once, points the app at it, and waits for network replies. */
public final class Harness {

    private static BackendServer backend;
    private static HttpServer categories;
    private static String categoryUrl;
    private static long phones = 9300000000L;

    private Harness() {
    }

    public static synchronized BackendServer backend() throws IOException {
        if (backend == null) {
            backend = new BackendServer(0);
            System.setProperty("playrabbits.base_url", backend.baseUrl());
        }
        return backend;
    }

    /** Points Constants.CATEGORY_URL at a small server of the test's own that answers each request body with reply. */
    public static void serveCategories(Function<String, String> reply) throws IOException {
        categories = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        categories.createContext("/", exchange -> {
            byte[] body = reply.apply(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        categories.start();
        categoryUrl = Constants.CATEGORY_URL;
        Constants.CATEGORY_URL = "http://127.0.0.1:" + categories.getAddress().getPort() + "/category";
    }

    /** Stops that server and points the app back at the backend stand-in. */
    public static void stopCategories() {
        if (categories != null) {
            Constants.CATEGORY_URL = categoryUrl;
            categories.stop(0);
            categories = null;
        }
    }

    /** Binds a shown row again from its model, as scrolling back or a data change does. */
    @SuppressWarnings("unchecked")
    public static void rebind(RecyclerView list, View row) {
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row);
        list.getAdapter().bindViewHolder(holder, holder.getAdapterPosition());
    }

    /** Runs the main looper until the condition holds (replies come back through runOnUiThread). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The showing dialog that holds a view with this id, or null. */
    public static Dialog dialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Pays for plan 1 with a successful, checksum-matching transaction (the gateway's part, done by the test). */
    public static void subscribe(String txnId) throws Exception {
        JSONObject order = new JSONArray(send("checkout", "{\"Txn_ID\":\"" + txnId + "\",\"PlanID\":\"1\"}")).getJSONObject(0);
        send("paymentstatus", "{\"MID\":\"" + order.getString("Merchant_ID") + "\",\"ORDERID\":\"" + order.getString("Order_ID")
                + "\",\"STATUS\":\"TXN_SUCCESS\",\"CHECKSUMHASH\":\"" + order.getString("checksum") + "\"}");
    }

    /** A finger tap on a list item, as a RecyclerTouchListener sees it. */
    public static void tap(View list, View item) {
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static JSONObject post(String path, String json) throws Exception {
        return new JSONObject(send(path, json));
    }

    private static String send(String path, String json) throws Exception {
        Request request = new Request.Builder().url(backend().baseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    /** A phone number no other test has used, so that each starts as a new user. */
    public static String newPhone() {
        return String.valueOf(++phones);
    }

    /** Signs a number in through the backend and stores the session as the OTP screen does. */
    public static String signIn(String phone) throws Exception {
        post("register", "{\"User_ID\":\"" + phone + "\"}");
        String code = backend().outbox(phone).substring(0, 4);
        JSONObject reply = post("validate", "{\"User_ID\":\"" + phone + "\",\"OTP\":\"" + code + "\"}").getJSONObject("register");
        new SharedPrefrenceHelper(RuntimeEnvironment.getApplication());
        SharedPrefrenceHelper.setStr("userId", reply.getString("User_ID"));
        SharedPrefrenceHelper.setStr("txnId", reply.getString("Txn_ID"));
        SharedPrefrenceHelper.setStr("freeGames", reply.getString("FreeGames"));
        SharedPrefrenceHelper.setStr("subscriptionStatus", reply.getString("Status"));
        return reply.getString("Txn_ID");
    }
}
