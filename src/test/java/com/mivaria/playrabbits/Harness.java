package com.mivaria.playrabbits;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.concurrent.Callable;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Starts the backend stand-in once, points the app at it, and waits for network replies. */
public final class Harness {

    private static BackendServer backend;

    private Harness() {
    }

    public static synchronized BackendServer backend() throws IOException {
        if (backend == null) {
            backend = new BackendServer(0);
            System.setProperty("playrabbits.base_url", backend.baseUrl());
        }
        return backend;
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

    public static JSONObject post(String path, String json) throws Exception {
        Request request = new Request.Builder().url(backend().baseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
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
