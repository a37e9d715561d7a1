/*
 * Receives Firebase Cloud Messaging callbacks: a new registration token is saved to shared
 * preferences under "firebse_tkn", and each incoming message has its data map turned into a
 * JSONObject and passed to sendNotification. That method reads the page fields, picks the target
 * activity and extras by PageType, and wraps them in a PendingIntent that sendNoti attaches to a
 * system notification. Every notification uses id 0 and request code 0, so a new one replaces the
 * one already shown instead of stacking.
 */
package com.mivaria.playrabbits.FCMnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.mivaria.playrabbits.Activities.GameWebViewActivity;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.MainActivity;
import com.mivaria.playrabbits.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FireBaseMsgingService extends FirebaseMessagingService {

    /**
     * Created in onNewToken, which is the only method here that reads or writes the stored token.
     */
    private SharedPrefrenceHelper sharedPrefrenceHelper;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        sharedPrefrenceHelper = new SharedPrefrenceHelper(this);

        // Writes only when the token differs from the stored value, so a repeated token leaves the
        // preferences untouched.
        if (!TextUtils.equals(token, sharedPrefrenceHelper.getStr("firebse_tkn"))) {

            // The first token, and each one that replaces it, is stored
            sharedPrefrenceHelper.setStr("firebse_tkn", token);
            Log.e("tkn", sharedPrefrenceHelper.getStr("firebse_tkn"));

        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("Constraints", "Message data payload: " + remoteMessage.getData());
            // The data map is copied into a JSONObject so sendNotification can read fields with
            // getString, which throws when a key is missing.
            Map<String, String> params = remoteMessage.getData();
            JSONObject object = new JSONObject(params);
            Log.e("JSON OBJECT", object.toString());

            try {
                // In this branch the argument and the title that sendNotification displays both
                // come from the data map's "title" entry.
                sendNotification(remoteMessage.getData().get("title"), object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A message carrying both a data payload and a notification payload reaches
            // sendNotification twice; both post with id 0, so the second replaces the first.
            Log.d("Constraints", "Message Notification Body: " + remoteMessage.getNotification().getBody());

            // Builds the JSON from the data map again, not from the notification body, so the
            // fields used for routing always come from the data payload.
            Map<String, String> params = remoteMessage.getData();
            JSONObject object = new JSONObject(params);
            remoteMessage.getNotification().getBody();

            Log.d("Constraints", "Message Notification Body: " + params);


            try {
                // The displayed title is still read from the data's "title" key rather than taken
                // from the notification title passed here; with an empty data map the first
                // getString throws and only a stack trace is printed.
                sendNotification(remoteMessage.getNotification().getTitle(), object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The eight keys of the sample below must be present, even for pages that do not use them; one
     * missing key throws before any intent is built. CategoryName may be absent, as in the sample,
     * and then reads as "". With PageType=category and CategoryID=1,
     * MainActivity opens with flag "cat", cat_id "1" and cat_name "Action".
     */
    private void sendNotification(String title, JSONObject object) throws JSONException {

        //{PageType=category, CategoryID=1, GameID=0, GameURL=None, ORI=0,
        // image=Bear beware.jpg, title=Play Rabbits, body=Forspeed}

        String PageType = object.getString("PageType");
        String CategoryID = object.getString("CategoryID");
        String GameURL = object.getString("GameURL");
        String GameID = object.getString("GameID");
        String ORI = object.getString("ORI");
        String image = object.getString("image");
        String title_ = object.getString("title");
        String body = object.getString("body");
        // optString returns "" for an absent key instead of throwing; only the game page forwards
        // this value.
        String CategoryName = object.optString("CategoryName");


        // An empty PageType, or one matching none of the five names below, builds no intent and
        // posts nothing.
        if (!TextUtils.isEmpty(PageType)) {
            if (TextUtils.equals("homepage", PageType)) {
                Intent intent = new Intent(FireBaseMsgingService.this, MainActivity.class);
                intent.putExtra("flag", "home");
                // With CLEAR_TOP, if MainActivity is already in the task, the activities above it
                // are finished and it receives this intent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Pending intents for the same activity match regardless of extras, so request
                // code 0 with FLAG_UPDATE_CURRENT makes an existing one take the new extras
                // instead of keeping stale ones.
                PendingIntent pendingIntent = PendingIntent.getActivity(FireBaseMsgingService.this,
                        0 /* Request code */, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                sendNoti(title_, body, pendingIntent);
            } else if (TextUtils.equals("game", PageType)) {
                // Game pages open GameWebViewActivity with the game id, orientation, URL and
                // category name from the payload; CategoryID is not sent on this path.
                Intent intent = new Intent(FireBaseMsgingService.this, GameWebViewActivity.class);
                intent.putExtra("game_id", GameID);
                intent.putExtra("ori", ORI);
                intent.putExtra("game_link", GameURL);
                intent.putExtra("cat_name", CategoryName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(FireBaseMsgingService.this,
                        0 /* Request code */, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                sendNoti(title_, body, pendingIntent);
            } else if (TextUtils.equals("payment", PageType)) {
                Intent intent = new Intent(FireBaseMsgingService.this, MainActivity.class);
                intent.putExtra("flag", "payment");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(FireBaseMsgingService.this,
                        0 /* Request code */, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                sendNoti(title_, body, pendingIntent);
            } else if (TextUtils.equals("favorite", PageType)) {
                Intent intent = new Intent(FireBaseMsgingService.this, MainActivity.class);
                intent.putExtra("flag", "fav");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(FireBaseMsgingService.this,
                        0 /* Request code */, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                sendNoti(title_, body, pendingIntent);
            } else if (TextUtils.equals("category", PageType)) {
                Intent intent = new Intent(FireBaseMsgingService.this, MainActivity.class);
                intent.putExtra("flag", "cat");
                intent.putExtra("cat_id", CategoryID);

                // Maps CategoryID to a fixed label; for example "4" gives "Puzzle". An ID outside
                // "1" to "6" sends cat_id with no cat_name extra.
                if (TextUtils.equals("1", CategoryID)) {
                    intent.putExtra("cat_name", "Action");
                } else if (TextUtils.equals("2", CategoryID)) {
                    intent.putExtra("cat_name", "Arcade");
                } else if (TextUtils.equals("3", CategoryID)) {
                    intent.putExtra("cat_name", "Logic");
                } else if (TextUtils.equals("4", CategoryID)) {
                    intent.putExtra("cat_name", "Puzzle");
                } else if (TextUtils.equals("5", CategoryID)) {
                    intent.putExtra("cat_name", "Adventure");
                } else if (TextUtils.equals("6", CategoryID)) {
                    intent.putExtra("cat_name", "Most Popular");
                }


                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(FireBaseMsgingService.this,
                        0 /* Request code */, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                sendNoti(title_, body, pendingIntent);
            }
        }


    }

    private void sendNoti(String title, String body, PendingIntent pendingIntent) {

        // The same drawable serves as the small icon and, decoded to a bitmap, as the large icon.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_png);
        NotificationCompat .Builder noti = new NotificationCompat.Builder(FireBaseMsgingService.this);
        noti.setContentTitle(title);
        noti.setContentText(body);
        noti.setSmallIcon(R.drawable.logo_png);
        noti.setLargeIcon(largeIcon);
        // Auto-cancel removes the notification once its content intent is tapped.
        noti.setAutoCancel(true);
        noti.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each call replace the notification this method posted before, so at
        // most one from it is shown at a time.
        notificationManager.notify(0, noti.build());

    }

}
