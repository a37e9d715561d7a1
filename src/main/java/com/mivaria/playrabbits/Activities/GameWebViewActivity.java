/*
 * Records a play with the server, then opens the game's web link in a WebView. onCreate applies
 * the orientation named by the "ori" extra, registers a connectivity receiver, sends an analytics
 * event marking the start of play and calls playedHistory(). That method posts the stored
 * transaction id with the game id. Only a reply whose history Status is "success" sets up the
 * WebView and loads the "game_link" extra; other outcomes dismiss the dialog and show a toast.
 * Back presses walk back through the WebView's pages before the activity closes.
 */
package com.mivaria.playrabbits.Activities;

import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.mivaria.playrabbits.Comman.AnalyticsTrackerApplication;
import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.NetworkChangeReceiver;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Comman.WebViewResponseClient;
import com.mivaria.playrabbits.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GameWebViewActivity extends AppCompatActivity {
    private WebView htmlWebView;
    /**
     * Default tracker taken from the application object in onCreate.
     */
    private Tracker mTracker;
    private ProgressDialog mProgressBar;
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    /**
     * Analytics event category; empty rather than missing when the intent has no "cat_name" extra.
     */
    private String catName;
    private NetworkChangeReceiver networkChangeReceiver = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TextUtils.equals accepts null, so a missing "ori" extra or any value other than "P" or
        // "L" leaves the orientation unchanged.
        if (TextUtils.equals("P", getIntent().getStringExtra("ori"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (TextUtils.equals("L", getIntent().getStringExtra("ori"))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (getIntent().hasExtra("cat_name"))
        {
            catName=getIntent().getStringExtra("cat_name");
        }else
        {
            catName="";
        }
        setContentView(R.layout.activity_game_web_view);
        getSupportActionBar().hide();
        netAvailability();

        // The cast requires the app's Application class to be AnalyticsTrackerApplication;
        // otherwise it throws ClassCastException here.
        mTracker = ((AnalyticsTrackerApplication) GameWebViewActivity.this.getApplication()).getDefaultTracker();
        mTracker.setScreenName("Game Screen");
        // The start event is sent before the history call, so it is recorded even when the server
        // rejects the play or the page never loads; the label is the game link.
        mTracker.send(new HitBuilders.EventBuilder().setCategory(catName)
                .setAction("Game Playing Started")
                .setLabel(getIntent().getStringExtra("game_link"))
                .build());
        sharedPrefrenceHelper=new SharedPrefrenceHelper(GameWebViewActivity.this);
        mProgressBar= ProgressBarUtils.showProgressDialog(GameWebViewActivity.this, "Please wait...");
        // The dialog is created above because playedHistory() shows it immediately.
        playedHistory();
    }

    private void playedHistory() {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject object=new JSONObject();
        try {
            // A null value makes put remove the key, so if getStr or the "game_id" extra returns
            // null that field is dropped from the body.
            object.put("Txn_ID",SharedPrefrenceHelper.getStr("txnId"));
            object.put("Content_ID",getIntent().getStringExtra("game_id"));
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                }
            });
        }
        RequestBody body = RequestBody.create(MEDIA_TYPE, object.toString());
        Request request = new Request.Builder()
                .url(Constants.PLAYED_HISTORY_URL)
                .post(body)
                .build();
        // Both callbacks run on an OkHttp worker thread, so the WebView is only touched inside
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.dismiss();
                        Toast.makeText(getApplicationContext(),"An error has occurred! Please try again",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String myResponse = response.body().string();
                if (response.isSuccessful())
                {
                    try {
                        JSONObject jsonObject=new JSONObject(myResponse);
                        // Expected shape: {"history":{"Status":"success"}}; a missing history
                        // object or Status throws into the catch.
                        JSONObject historyObject=jsonObject.getJSONObject("history");
                        // TextUtils.equals handles null and is case-sensitive. Any Status other
                        // than "success" loads no page and shows the error toast.
                        if (TextUtils.equals("success",historyObject.getString("Status")))
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    htmlWebView=(WebView)findViewById(R.id.game_webview);
                                    // The client is set before loadUrl so it already handles the
                                    // first page load.
                                    htmlWebView.setWebViewClient(new WebViewResponseClient(getApplicationContext()));
                                    WebSettings webSettings = htmlWebView.getSettings();
                                    // JavaScript and DOM storage are enabled so the game page can
                                    // run scripts and use Web Storage.
                                    webSettings.setJavaScriptEnabled(true);
                                    webSettings.setDisplayZoomControls(true);
                                    webSettings.setDomStorageEnabled(true);
                                    // The same "game_link" extra used as the analytics label is
                                    // loaded here.
                                    String link=getIntent().getStringExtra("game_link");
                                    htmlWebView.loadUrl(link);
                                }
                            });
                        }else
                        {
                            // The catch below dismisses the dialog and shows the error toast.
                            throw new JSONException("Play not recorded");
                        }


                    } catch (Exception e) {
                        // Any parsing failure, a missing key or a non-success Status all end in
                        // the toast.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                Toast.makeText(getApplicationContext(),"An error has occurred! Please try again",Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
                else
                {
                    // Non-2xx status: no page is loaded and the body read above is ignored.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            Toast.makeText(getApplicationContext(),"An error has occurred! Please try again",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }

    private void netAvailability() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Priority only affects ordering among receivers of ordered broadcasts.
        intentFilter.setPriority(100);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkChangeReceiver != null) {
            // Pairs with registerReceiver in netAvailability; a receiver left registered past
            // destruction is reported as leaked.
            unregisterReceiver(networkChangeReceiver);
        }
    }

    @Override
    public void onBackPressed() {

        // the web view is only set up once the history call succeeds
        if (htmlWebView != null && htmlWebView.canGoBack()) {
            // Steps back one page inside the game instead of closing the activity.
            htmlWebView.goBack();
        } else {
            super.onBackPressed();

        }
    }
}
