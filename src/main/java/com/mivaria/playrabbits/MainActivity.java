/*
 * Hosts the main screen, where a bottom navigation bar and a settings popup swap fragments into
 * one container and a search icon opens a separate screen. On creation it starts asynchronous
 * OkHttp posts for subscription status, menu categories and device details. It then routes the
 * launch intent's extras either to a starting fragment or, when no transaction id is stored, to a
 * login redirect. Shared preferences hold the transaction id, subscription status and free-game
 * count, which the network replies write and game clicks read. A game click either opens the game
 * screen or fetches plans, and the plan reply shows one of two subscription dialogs. A back press
 * asks for confirmation before an exit call whose reply may finish the activity.
 */
package com.mivaria.playrabbits;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.playrabbits.Activities.AboutUsActivity;
import com.mivaria.playrabbits.Activities.FAQactivity;
import com.mivaria.playrabbits.Activities.GameWebViewActivity;
import com.mivaria.playrabbits.Activities.LoginActivity;
import com.mivaria.playrabbits.Activities.SearchActivity;
import com.mivaria.playrabbits.Adapters.MenuPopupCatAdapter;
import com.mivaria.playrabbits.Adapters.SubsPlanAdapter;
import com.mivaria.playrabbits.Comman.AnalyticsTrackerApplication;
import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.NetworkChangeReceiver;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.RecyclerTouchListener;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Fragments.FavoutiteFragment;
import com.mivaria.playrabbits.Fragments.HomeFragment;
import com.mivaria.playrabbits.Fragments.SeeAllFragment;
import com.mivaria.playrabbits.Fragments.UserAccountFragment;
import com.mivaria.playrabbits.Interfaces.GameClickListener;
import com.mivaria.playrabbits.Models.MenuCatModel;
import com.mivaria.playrabbits.Models.PlanInfoModel;
import com.mivaria.playrabbits.Payments.PaymentActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GameClickListener, whose onitemClick below decides from stored preferences whether a
 * tapped game opens directly or the plan list is fetched instead.
 */
public class MainActivity extends AppCompatActivity implements GameClickListener{

    BottomNavigationView bottomNavigationView;
    /**
     * Stays null until netAvailability registers a receiver, so onDestroy only unregisters after a
     * registration has happened.
     */
    private NetworkChangeReceiver networkChangeReceiver = null;
    private ImageView mSearchImgvw, mSettingMenuImgvw;
    /**
     * Both views are reassigned on each build: planRecyclerView each time a subscription dialog is
     * built, menuRecyclerView each time the settings popup is built.
     */
    private RecyclerView planRecyclerView, menuRecyclerView;
    /**
     * Replaced by each subscription dialog, so a pay button reads the selected plan from the
     * adapter of the dialog built most recently.
     */
    private SubsPlanAdapter subsPlanAdapter;
    private MenuPopupCatAdapter menuPopupCatAdapter;
    private RelativeLayout mToolbarLayout;
    /**
     * Content type attached to every JSON request body posted from this activity.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    /**
     * Built once in onCreate and shared by every network method, each of which shows it before
     * posting and dismisses it when its reply or failure arrives.
     */
    private ProgressDialog mProgressBar;
    private String responseMsg = "";
    /**
     * Filled only by the planInfo reply, cleared before each refill, and handed as the same list
     * instance to the adapter of whichever subscription dialog is built next.
     */
    private List<PlanInfoModel> planModelList = new ArrayList<>();
    /**
     * Only ever appended to by the menuCatList reply; the popup adapter wraps this same list, and
     * a menu item's position indexes into it.
     */
    private List<MenuCatModel> menuCatModelList = new ArrayList<>();
    String plan_id;
    /**
     * Holds 0 while the popup's category list is collapsed and 1 while it is expanded;
     * popupDisplay resets it to 0 each time it builds a popup.
     */
    private int clickCount = 0;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The framework action bar is hidden because mToolbarLayout serves as the toolbar, and
        // each fragment switch shows or hides it.
        getSupportActionBar().hide();
        sharedPrefrenceHelper = new SharedPrefrenceHelper(this);
        // Created before subscriptionStatus runs, because that method shows the dialog straight
        // away.
        mProgressBar = ProgressBarUtils.showProgressDialog(this, "Please wait...");
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        mToolbarLayout = (RelativeLayout)findViewById(R.id.tool_bar);
        mSettingMenuImgvw = (ImageView)findViewById(R.id.setting_menu_imgvw);
        mSearchImgvw = (ImageView)findViewById(R.id.search_home_imgvw);

        //Get tracker
        mTracker = ((AnalyticsTrackerApplication) getApplication()).getDefaultTracker();

        // The request is only enqueued here, so the routing below reads whatever txnId was stored
        // before this call, not the value its reply will write.
        subscriptionStatus();
        // Extras are checked in order: freeMsg wins over flag, and with neither extra the home
        // fragment loads. On the freeMsg path no fragment loads until the dialog's OK button loads
        // home.
        if (getIntent().hasExtra("freeMsg")){
            //free games
            mTracker.setScreenName("Home Screen");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setAction("Registered Successfully")
                    .build());
            showFreeGameDialog(getIntent().getStringExtra("freeMsg"));
        }else if (getIntent().hasExtra("flag")){
            // The recognised flag values are home, fav, cat and payment; any other flag value
            // loads no fragment and leaves the toolbar as the layout defines it.
            if (TextUtils.equals("home", getIntent().getStringExtra("flag"))){
                // Every flag branch first checks for a stored txnId. An empty one opens login and
                // finishes this activity, so back from login does not return here.
                if (TextUtils.isEmpty(sharedPrefrenceHelper.getStr("txnId"))){
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    finish();
                    // The toast uses the application context, so it still shows after this
                    // activity has been finished.
                    Toast.makeText(getApplicationContext(), "Please Login to Continue !", Toast.LENGTH_SHORT).show();
                }else {
                    loadFragment(new HomeFragment());
                    mToolbarLayout.setVisibility(View.VISIBLE);
                }
            }else if (TextUtils.equals("fav",getIntent().getStringExtra("flag"))){
                if (TextUtils.isEmpty(sharedPrefrenceHelper.getStr("txnId"))){
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    finish();
                    Toast.makeText(getApplicationContext(), "Please Login to Continue !", Toast.LENGTH_SHORT).show();
                }else {
                    loadFragment(new FavoutiteFragment());
                    // Favourites hides the toolbar, matching what the bottom navigation does for
                    // the same screen.
                    mToolbarLayout.setVisibility(View.GONE);
                }
            }else if (TextUtils.equals("cat", getIntent().getStringExtra("flag"))){
                //cat name bundle
                Bundle bundle = new Bundle();
                // The category id and name are copied from the launch intent into the fragment
                // arguments under the same keys the popup menu uses.
                bundle.putString("cat_id", getIntent().getStringExtra("cat_id"));
                bundle.putString("cat_name",getIntent().getStringExtra("cat_name"));
                SeeAllFragment seeAllFragment = new SeeAllFragment();
                seeAllFragment.setArguments(bundle);
                if (TextUtils.isEmpty(sharedPrefrenceHelper.getStr("txnId"))){
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    finish();
                    Toast.makeText(getApplicationContext(), "Please Login to Continue !", Toast.LENGTH_SHORT).show();
                }else {
                    loadFragment(seeAllFragment);
                    mToolbarLayout.setVisibility(View.VISIBLE);
                }
            }else if (TextUtils.equals("payment", getIntent().getStringExtra("flag"))){
                if (TextUtils.isEmpty(sharedPrefrenceHelper.getStr("txnId"))){
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    finish();
                    Toast.makeText(getApplicationContext(), "Please Login to Continue !", Toast.LENGTH_SHORT).show();
                }else {
                    // Home loads behind, then planInfo fetches plans. Because this launch carries
                    // flag payment, the reply opens the non-cancelable subscription dialog.
                    mToolbarLayout.setVisibility(View.VISIBLE);
                    loadFragment(new HomeFragment());
                    planInfo();
                }
            }
        }else {
            loadFragment(new HomeFragment());
            mToolbarLayout.setVisibility(View.VISIBLE);
        }
        // These three calls run on every branch, including right after finish() in a login
        // redirect, since finish() does not stop the rest of onCreate.
        netAvailability();
        menuCatList();
        getDeviceDetails();

        mSettingMenuImgvw.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                // A fresh popup is built on each tap and shown below the icon, shifted 40 pixels
                // left and 18 pixels down.
                popupDisplay().showAsDropDown(view,-40,18);
            }
        });

        mSearchImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
                startActivity(searchIntent);
                // Calling overridePendingTransition right after startActivity applies the custom
                // enter and exit animations to this transition.
                overridePendingTransition(R.anim.enter_activity,R.anim.exit_activity);
            }
        });

        bottomNavigationView.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Favourites and account hide the toolbar and home shows it. Any other
                        // item id leaves the container unchanged, but returning true still marks
                        // that item as selected.
                        switch (item.getItemId()) {
                            case R.id.action_fab:
                                loadFragment(new FavoutiteFragment());
                                mToolbarLayout.setVisibility(View.GONE);
                                break;
                            case R.id.action_home:
                                loadFragment(new HomeFragment());
                                mToolbarLayout.setVisibility(View.VISIBLE);
                                break;
                            case R.id.action_user:
                                loadFragment(new UserAccountFragment());
                                mToolbarLayout.setVisibility(View.GONE);
                                break;
                        }
                        return true;
                    }

                });
    }

    /**
     * Replaces whatever is in fragment_container without adding a back stack entry, so fragment
     * switches are not undone by back. The commit is asynchronous, and no caller here uses the
     * return value.
     */
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    /**
     * Registers the receiver at runtime for connectivity change broadcasts. The priority only
     * matters if the broadcast is delivered in order.
     */
    private void netAvailability(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(100);
        networkChangeReceiver = new NetworkChangeReceiver();
        // Paired with the unregister in onDestroy; registering twice without unregistering would
        // leak the receiver.
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    /**
     * Gathers the identifiers for sendDeviceDetails. Without READ_PHONE_STATE it returns silently
     * and nothing is sent; this activity does not request the permission itself.
     */
    private void getDeviceDetails(){
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this , Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String deviceid = tm.getDeviceId();
        String osVersion = "";
        try {
            osVersion = String.valueOf(Build.VERSION.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Brand and model are joined by a space; for example, brand acme and model X1 give "acme
        // X1".
        String handset = Build.BRAND + " " + Build.MODEL;

        // The OS field is prefixed, so a release string of 9 is sent as "Android 9".
        sendDeviceDetails(deviceid, "Android "+osVersion, handset);
    }

    /**
     * Posts device details to SEND_DEVICE_INFO_URL with a new OkHttpClient per call. The body
     * carries Page 6, the stored txnId, and the value stored under firebse_tkn as deviceid, while
     * the hardware id from TelephonyManager goes in imei.
     */
    private void sendDeviceDetails(String deviceId, String osVersion, String deviceModel) {
        OkHttpClient client = new OkHttpClient();
        JSONObject json = new JSONObject();
        final String firebaseToken = sharedPrefrenceHelper.getStr("firebse_tkn");
        try {
            sharedPrefrenceHelper.getStr("txnId");
            json.put("Page", "6");
            json.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
            json.put("deviceid", firebaseToken);
            json.put("imei", deviceId);
            json.put("osversion", osVersion);
            json.put("handset", deviceModel);
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
        RequestBody body = RequestBody.create(MainActivity.MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(Constants.SEND_DEVICE_INFO_URL)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once, before the success check, because an OkHttp response body
                // can only be consumed a single time.
                String responseBody = response.body().string();
                if (response.isSuccessful()){
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody).getJSONObject("Info");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            };
        });
    }

    /**
     * Called with a tapped game's link, id, orientation and category name; these travel to the
     * game screen under the extras game_link, game_id, ori and cat_name.
     */
    @Override
    public void onitemClick(String gameUrl, String gameId, String orientation, String catName) {
        // The stored free-game count must be a decimal integer string, otherwise parseInt throws
        // before any branch runs.
        int availableFreeGames = Integer.parseInt(sharedPrefrenceHelper.getStr("freeGames"));
        // Subscribed users open the game without the free-game counter being read or changed.
        if (TextUtils.equals("subscribed", sharedPrefrenceHelper.getStr("subscriptionStatus"))){
            Intent intent = new Intent(getApplicationContext(), GameWebViewActivity.class);
            intent.putExtra("game_link",gameUrl);
            intent.putExtra("game_id", gameId);
            intent.putExtra("ori", orientation);
            intent.putExtra("cat_name", catName);
            startActivity(intent);
        }else {
            // Counts above 999 open the game without being decremented, so such a value never runs
            // down.
            if (availableFreeGames > 999){
                Intent intent = new Intent(getApplicationContext(), GameWebViewActivity.class);
                intent.putExtra("game_link",gameUrl);
                intent.putExtra("game_id", gameId);
                intent.putExtra("ori", orientation);
                intent.putExtra("cat_name", catName);
                startActivity(intent);
            }else if (availableFreeGames < 999 && availableFreeGames > 0){
                // The decrement re-reads and re-parses the stored string instead of reusing
                // availableFreeGames, giving the same result.
                sharedPrefrenceHelper.setStr("freeGames", String.valueOf(Integer.parseInt(sharedPrefrenceHelper.getStr("freeGames")) - 1 ));
                Intent intent = new Intent(getApplicationContext(), GameWebViewActivity.class);
                intent.putExtra("game_link",gameUrl);
                intent.putExtra("game_id", gameId);
                intent.putExtra("ori", orientation);
                intent.putExtra("cat_name", catName);
                startActivity(intent);
            }else {
                planInfo();
            }
        }
    }

    /**
     * Posts the stored txnId with Page 8 to PLAN_INFO_STATUS_URL. menuCatList and planInfo post to
     * this same URL with other Page values and parse different reply shapes.
     */
    private void subscriptionStatus() {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
            json.put("Page", "8");
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
        }
        RequestBody body = RequestBody.create(MainActivity.MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(Constants.PLAN_INFO_STATUS_URL)
                .post(body)
                .build();
        // OkHttp calls onFailure and onResponse on a background thread, so toasts and window
        // changes are posted with runOnUiThread, while preference writes happen directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String errorMsg = e.toString();
                        mProgressBar.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        // The toast shows the exception's toString text, which includes its class
                        // name.
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mProgressBar.dismiss();
                String responseBody = response.body().string();
                if (response.isSuccessful()){
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // Writes are made one by one. If SubscriptionStatus is present but UserID
                        // is missing, the status is saved, getString throws, and txnId keeps its
                        // old value.
                        sharedPrefrenceHelper.setStr("subscriptionStatus", jsonObject.getString("SubscriptionStatus"));
                        // The returned UserID replaces txnId, so every later request from this
                        // activity sends that value as Txn_ID.
                        sharedPrefrenceHelper.setStr("txnId", jsonObject.getString("UserID"));

                        // FreeGames is optional; when it is absent, the previously stored count
                        // stays, and onitemClick reads that count.
                        if (jsonObject.has("FreeGames")){
                            sharedPrefrenceHelper.setStr("freeGames", jsonObject.getString("FreeGames"));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });
                    }
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(getApplicationContext(), "An error has occurred! Please try again",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };
        });
    }

    /**
     * Posts only Page 10, with no Txn_ID, and expects a JSON array of objects that each have id
     * and name. No adapter is notified, because the popup builds a new adapter over the list each
     * time it opens.
     */
    private void menuCatList() {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("Page", "10");
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
        }
        RequestBody body = RequestBody.create(MainActivity.MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(Constants.PLAN_INFO_STATUS_URL)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String errorMsg = e.toString();
                        mProgressBar.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mProgressBar.dismiss();
                String responseBody = response.body().string();
                if (response.isSuccessful()){
                    try {
                        JSONArray jsonArray = new JSONArray(responseBody);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            MenuCatModel menuCatModel = new MenuCatModel();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            menuCatModel.setCatId(jsonObject.getString("id"));
                            menuCatModel.setCatName(jsonObject.getString("name"));

                            // Items are appended as they are parsed, so if a later element is
                            // malformed, the earlier ones remain in the list when the exception is
                            // caught.
                            menuCatModelList.add(menuCatModel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });
                    }
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(getApplicationContext(), "An error has occurred! Please try again",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };
        });
    }

    /**
     * Posts the stored txnId with Page 7. The reply must be a JSON array of objects with PlanID,
     * duration and amount, which fill planModelList before a subscription dialog opens.
     */
    private void planInfo() {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
            json.put("Page", "7");
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
        }
        RequestBody body = RequestBody.create(MainActivity.MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(Constants.PLAN_INFO_STATUS_URL)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String errorMsg = e.toString();
                        mProgressBar.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mProgressBar.dismiss();
                String responseBody = response.body().string();
                if (response.isSuccessful()){
                    try {
                        // Clearing first keeps repeated calls, such as several locked game taps,
                        // from stacking duplicate plans into the shared list.
                        if (planModelList.size() != 0) {
                            planModelList.clear();
                        }
                        JSONArray jsonArray = new JSONArray(responseBody);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            PlanInfoModel planInfoModel = new PlanInfoModel();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            planInfoModel.setPlanId(jsonObject.getString("PlanID"));
                            planInfoModel.setPlanDuration(jsonObject.getString("duration"));
                            planInfoModel.setPlanAmount(jsonObject.getString("amount"));

                            planModelList.add(planInfoModel);
                        }
                        // The dialogs touch views, so they are built on the UI thread after
                        // parsing finishes on the background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Which dialog appears depends on the launch intent. A "payment"
                                // flag gives the non-cancelable dialog. Any other flag, or none,
                                // gives the dismissible one. An empty plan list shows nothing.
                                if (planModelList.size() != 0){
                                    if (getIntent().hasExtra("flag")){
                                        if (TextUtils.equals("payment", getIntent().getStringExtra("flag"))){
                                            showSubscriptnDialogAfterNotification();
                                        }else {
                                            showSubscriptnDialog();
                                        }
                                    }else {
                                        showSubscriptnDialog();
                                    }
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });
                    }
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(getApplicationContext(), "An error has occurred! Please try again",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };
        });
    }

    /**
     * Posts only the stored txnId, without a Page field, to EXIT_APP_URL; the activity closes only
     * on the reply checked below.
     */
    private void exitApi() {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
        }
        RequestBody body = RequestBody.create(MainActivity.MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(Constants.EXIT_APP_URL)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String errorMsg = e.toString();
                        mProgressBar.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mProgressBar.dismiss();
                String responseBody = response.body().string();
                if (response.isSuccessful()){
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // Only the value "200" under ExitApp finishes the activity; any other
                        // value leaves it open with the progress dialog dismissed.
                        if (TextUtils.equals("200", jsonObject.getString("ExitApp"))){
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });
                    }
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(getApplicationContext(), "An error has occurred! Please try again",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };
        });
    }


    /**
     * A non-cancelable plan picker used after a payment-flag launch; back and outside taps do
     * nothing, so its only way out is the pay button.
     */
    public void showSubscriptnDialogAfterNotification(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.subscrption_notification_dialog);

        planRecyclerView = (RecyclerView)dialog.findViewById(R.id.plan_recyclerview);
        Button payContinueBtn = (Button)dialog.findViewById(R.id.pay_continue_btn);

        // The plan list shows vertically; the adapter wraps the shared planModelList filled by the
        // planInfo reply.
        planRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.VERTICAL, false));
        planRecyclerView.setHasFixedSize(true);
        subsPlanAdapter = new SubsPlanAdapter(MainActivity.this, planModelList);
        planRecyclerView.setAdapter(subsPlanAdapter);
        subsPlanAdapter.notifyDataSetChanged();

        payContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // txnId is checked again here because this button can be tapped long after the
                // launch-time check.
                if (TextUtils.isEmpty(sharedPrefrenceHelper.getStr("txnId"))){
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                    // Without a txnId, login opens and this activity finishes along with the
                    // dialog.
                    finish();
                }else {
                    Intent intent = new Intent(getApplicationContext(), PaymentActivity.class);
                    // planInfo opens this dialog only for a non-empty list. The picked plan (the
                    // first until another is picked) is the one sent to payment.
                    intent.putExtra("plan_id", subsPlanAdapter.getSelectedPlanId());
                    startActivity(intent);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * A dismissible plan picker that closes on an outside tap, on the back image, or on the back
     * key, because setCanceledOnTouchOutside(true) also makes it cancelable.
     */
    public void showSubscriptnDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.subscription_dialog);

        planRecyclerView = (RecyclerView)dialog.findViewById(R.id.plan_recyclerview);
        Button payContinueBtn = (Button)dialog.findViewById(R.id.pay_continue_btn);
        ImageView backImgvw = (ImageView) dialog.findViewById(R.id.back_imgvw);

        planRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.VERTICAL, false));
        planRecyclerView.setHasFixedSize(true);
        subsPlanAdapter = new SubsPlanAdapter(MainActivity.this, planModelList);
        planRecyclerView.setAdapter(subsPlanAdapter);
        subsPlanAdapter.notifyDataSetChanged();

        backImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        payContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The same login check and payment hand-off as in the notification dialog, so
                // changes to one should be matched in the other.
                if (TextUtils.isEmpty(sharedPrefrenceHelper.getStr("txnId"))){
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                    finish();
                }else {
                    Intent intent = new Intent(getApplicationContext(), PaymentActivity.class);
                    // The list is non-empty here for the same reason as in the notification
                    // dialog. The picked plan is passed as plan_id.
                    intent.putExtra("plan_id", subsPlanAdapter.getSelectedPlanId());
                    startActivity(intent);
                    dialog.dismiss();
                }

            }
        });

        dialog.show();
    }

    /**
     * Reuses the payment status layout: the status line becomes Congratulations!, the message is
     * the given text and the button reads OK.
     */
    public void showFreeGameDialog(String mesg){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.payment_status_dialog);

        TextView statusTxtVw = (TextView)dialog.findViewById(R.id.status_txtvw);
        TextView msgTxtVw = (TextView)dialog.findViewById(R.id.msg_txtvw);

        statusTxtVw.setText("Congratulations!");
        msgTxtVw.setText(mesg);

        Button continueBtn = (Button)dialog.findViewById(R.id.play_continue_btn);
        continueBtn.setText("OK");
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the freeMsg launch path this is the first fragment load, because onCreate
                // loads none before the dialog is closed.
                loadFragment(new HomeFragment());
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * A non-cancelable confirmation shown for every back press. OK closes it and starts exitApi,
     * whose reply decides whether the activity finishes; Cancel only closes it.
     */
    public void exitAppDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.exit_layout);

        Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_btn);
        Button exitOkBtn = (Button)dialog.findViewById(R.id.exit_ok_btn);

        exitOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                exitApi();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds a new settings popup on each call. Profile, about, FAQ, share and each category entry
     * close the popup before acting, while the category row toggles the list and leaves it open.
     */
    public PopupWindow popupDisplay(){
        // Resetting the counter means the first tap on the category row in a new popup always sets
        // the sign to minus and shows the list.
        clickCount = 0;
        final PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_layout,null);

        TextView plusMinusTxtvw = (TextView)view.findViewById(R.id.plust_txtvw);
        RelativeLayout categoryRlytClick = (RelativeLayout)view.findViewById(R.id.cat_menu_layout_click);
        LinearLayout profileLnLayout = (LinearLayout)view.findViewById(R.id.profile_menu_layout);
        LinearLayout aboutUsLnLayout = (LinearLayout)view.findViewById(R.id.about_menu_layout);
        LinearLayout faqLnLayout = (LinearLayout)view.findViewById(R.id.faq_menu_layout);
        LinearLayout shareLnLayout = (LinearLayout)view.findViewById(R.id.share_menu_layout);
        RelativeLayout popupRecyclerLnLout = (RelativeLayout)view.findViewById(R.id.menu_recycler_layout);

        menuRecyclerView = (RecyclerView)view.findViewById(R.id.menu_catlist_recyclervw);
        menuRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.VERTICAL, false));
        menuRecyclerView.setHasFixedSize(true);
        // The recycler itself is made visible, but whether categories show depends on
        // popupRecyclerLnLout, which the category row toggles.
        menuRecyclerView.setVisibility(View.VISIBLE);
        // The adapter wraps menuCatModelList as it stands now, so categories whose reply is still
        // pending are missing until the popup is opened again.
        menuPopupCatAdapter = new MenuPopupCatAdapter(MainActivity.this, menuCatModelList);
        menuRecyclerView.setAdapter(menuPopupCatAdapter);
        menuPopupCatAdapter.notifyDataSetChanged();

        profileLnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                // Opening the profile screen hides the toolbar, as the bottom navigation account
                // item does.
                loadFragment(new UserAccountFragment());
                mToolbarLayout.setVisibility(View.GONE);
            }
        });
        aboutUsLnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Intent aboutUsIntent = new Intent(getApplicationContext(), AboutUsActivity.class);
                // AboutUsActivity receives the extra tag with the value 2.
                aboutUsIntent.putExtra("tag","2");
                startActivity(aboutUsIntent);
                overridePendingTransition(R.anim.enter_activity,R.anim.exit_activity);
            }
        });
        faqLnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Intent faqIntent = new Intent(getApplicationContext(), FAQactivity.class);
                startActivity(faqIntent);
                overridePendingTransition(R.anim.enter_activity,R.anim.exit_activity);
            }
        });
        shareLnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                // Sends a plain-text share through a system chooser, so the user picks the target
                // app each time.
                final Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "PlayRabbits");
                share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.mivaria.playrabbits&hl=en");
                startActivity(Intent.createChooser(share,"Select One"));
            }
        });
        categoryRlytClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles between expanded and collapsed: 0 shows the list with a minus sign and
                // stores 1, and 1 hides it with a plus sign and stores 0.
                if (clickCount == 0) {
                    plusMinusTxtvw.setText("-");
                    popupRecyclerLnLout.setVisibility(View.VISIBLE);
                    clickCount = 1;
                }else {
                    plusMinusTxtvw.setText("+");
                    popupRecyclerLnLout.setVisibility(View.GONE);
                    clickCount = 0;
                }
            }
        });

        // implement click listener
        menuRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, menuRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {

                // The tapped position indexes menuCatModelList, the list the adapter shows, and
                // the category is passed under the same keys as the cat launch flag.
                Bundle bundle = new Bundle();
                bundle.putString("cat_id", menuCatModelList.get(position).getCatId());
                bundle.putString("cat_name",menuCatModelList.get(position).getCatName());
                SeeAllFragment seeAllFragment = new SeeAllFragment();
                seeAllFragment.setArguments(bundle);
                loadFragment(seeAllFragment);
                mToolbarLayout.setVisibility(View.VISIBLE);
                popupWindow.dismiss();

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Being focusable lets the popup take key input, so the back key closes it instead of
        // reaching onBackPressed.
        popupWindow.setFocusable(true);
        popupWindow.setContentView(view);
        return popupWindow;
    }

    /**
     * Every back press shows the exit confirmation instead of the default finish, whichever
     * fragment is showing.
     */
    @Override
    public void onBackPressed() {
        exitAppDialog();
    }
}
