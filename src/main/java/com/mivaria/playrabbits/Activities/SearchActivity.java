/*
 * Searches games by the text typed in a SearchView, lists the hits, and decides whether a clicked
 * game may open based on subscription status or a stored free-game count. A search posts the
 * transaction id and query as JSON through OkHttp. The callback runs on OkHttp's thread, parses
 * the reply into fabModelList, and posts view updates back with runOnUiThread, where a new
 * FavouriteListAdapter replaces the previous one. A click either starts GameWebViewActivity or,
 * for a user who is neither subscribed nor holding free games, fetches plans into planModelList
 * and then shows a dialog whose continue button leads to login or payment. One ProgressDialog,
 * made in onCreate, is shown when each request starts and dismissed when its reply or failure is
 * handled.
 */
package com.mivaria.playrabbits.Activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.playrabbits.Adapters.FavouriteListAdapter;
import com.mivaria.playrabbits.Adapters.SubsPlanAdapter;
import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.NetworkChangeReceiver;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Interfaces.GameClickListener;
import com.mivaria.playrabbits.Models.GameCatRowModel;
import com.mivaria.playrabbits.Models.PlanInfoModel;
import com.mivaria.playrabbits.Payments.PaymentActivity;
import com.mivaria.playrabbits.R;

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
 * Implementing GameClickListener lets this activity receive game clicks through onitemClick.
 */
public class SearchActivity extends AppCompatActivity implements GameClickListener {

    private ImageView mBackImgvw;
    private ImageView mSearchImgvw;
    private SearchView searchView;
    private TextView noGameTxtvw;
    /**
     * JSON content type used for both request bodies, the search and the plan fetch.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    private RecyclerView recyclerView;
    private FavouriteListAdapter favouriteListAdapter;
    /**
     * Filled on the OkHttp callback thread and read by the adapter on the UI thread; each new
     * search fills a new list, so the adapter on screen keeps its own until it is replaced.
     */
    private List<GameCatRowModel> fabModelList = new ArrayList<>();
    /**
     * Made once in onCreate and shared by searchGameList and planInfo, which show it before
     * sending and dismiss it in their callbacks.
     */
    private ProgressDialog mProgressBar;
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    /**
     * Set by netAvailability in onCreate and unregistered in onDestroy; the null check there
     * covers the case where it was never set.
     */
    private NetworkChangeReceiver networkChangeReceiver = null;
    String plan_id;
    private RecyclerView planRecyclerView;
    private SubsPlanAdapter subsPlanAdapter;
    /**
     * Filled by planInfo and shared with the plan dialog's adapter; the dialog's continue button
     * reads the plan picked there.
     */
    private List<PlanInfoModel> planModelList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Assumes the theme supplies an action bar, because getSupportActionBar returns null when
        // there is none.
        getSupportActionBar().hide();
        // Registering here pairs with the single unregister in onDestroy, so each instance
        // registers the receiver once.
        netAvailability();
        sharedPrefrenceHelper = new SharedPrefrenceHelper(this);
        mProgressBar = ProgressBarUtils.showProgressDialog(this, "Please wait...");
        mBackImgvw = (ImageView) findViewById(R.id.back_imgvw);
        mSearchImgvw = (ImageView) findViewById(R.id.search_gamelist_imgvw);
        searchView = (SearchView) findViewById(R.id.searchView);
        noGameTxtvw = (TextView) findViewById(R.id.no_game_txtvw);
        recyclerView = (RecyclerView) findViewById(R.id.searchlist_recyclervw);
        /*For listview*/
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Declares that adapter changes never change the RecyclerView's own size, so RecyclerView
        // can skip a full relayout when the results are swapped.
        recyclerView.setHasFixedSize(true);

        mBackImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Called right after finish so the close uses these slide animations instead of
                // the default transition.
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        mSearchImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks a blank query so no request is sent for it; a query of only spaces counts
                // as content and is sent.
                if(isEmpty(searchView)){
                    Toast.makeText(getApplicationContext(), "Please enter search content.", Toast.LENGTH_SHORT).show();
                }
                else {
                    searchGameList();
                }
            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if(isEmpty(searchView)){
                    Toast.makeText(getApplicationContext(), "Please enter search content.", Toast.LENGTH_SHORT).show();
                }
                else {
                    searchGameList();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone sends nothing; a search runs only on submit or on a tap of the
                // search icon.
                return false;
            }
        });
    }


    boolean isEmpty(SearchView searchView) {
        // TextUtils.isEmpty is true for a null or zero-length query and false for whitespace.
        return TextUtils.isEmpty(searchView.getQuery());
    }

    /**
     * Posts Txn_ID, TEXT and Category_ID to Constants.CATEGORY_URL and returns as soon as the call
     * is enqueued; the reply is handled later on OkHttp's thread. A reply object with a "Gamedata"
     * array is shown as a list. A reply without that key must hold "Category" with "Desc", and
     * that text is shown in place of the list. A parse error, a missing key or a non-2xx status
     * shows a generic error toast. For example, {"Gamedata":[]} hides the list and shows "No game
     * found."
     */
    private void searchGameList() {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
            json.put("TEXT", searchView.getQuery());
            json.put("Category_ID","99");
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                }
            });
        }
        RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(Constants.CATEGORY_URL)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure covers network errors and cancellations on OkHttp's thread, so all
                // view work goes through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.dismiss();
                        Toast.makeText(getApplicationContext(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is read into a string before the status
                // check; the non-2xx branch then ignores it.
                final String resStr = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        // A new list makes a new search replace the previous results rather
                        // than append to them.
                        fabModelList = new ArrayList<>();
                        JSONObject jsonObject = new JSONObject(resStr);
                        if(jsonObject.has("Gamedata")){
                            JSONArray jsonArray = jsonObject.getJSONArray("Gamedata");
                            // An empty array hides the previous results and says no game was
                            // found.
                            if (jsonArray.length() != 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    GameCatRowModel gameCatRowModel = new GameCatRowModel();
                                    JSONObject catgmJsonObject = jsonArray.getJSONObject(i);
                                    // Every row needs all eight keys as strings. One missing key
                                    // makes getString throw, which sends the whole search to the
                                    // catch below, so no partial list is shown.
                                    gameCatRowModel.setId(catgmJsonObject.getString("id"));
                                    gameCatRowModel.setName(catgmJsonObject.getString("name"));
                                    gameCatRowModel.setCategory(catgmJsonObject.getString("category"));
                                    gameCatRowModel.setFav(catgmJsonObject.getString("fav"));
                                    gameCatRowModel.setImgUrl(catgmJsonObject.getString("imageurl"));
                                    gameCatRowModel.setUrl(catgmJsonObject.getString("url"));
                                    gameCatRowModel.setRating(catgmJsonObject.getString("rating"));
                                    gameCatRowModel.setOrientation(catgmJsonObject.getString("ori"));
                                    fabModelList.add(gameCatRowModel);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBar.dismiss();
                                        noGameTxtvw.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.VISIBLE);
                                        // The adapter is rebuilt rather than notified of changes
                                        // because fabModelList now points at a new list object.
                                        favouriteListAdapter = new FavouriteListAdapter(SearchActivity.this, fabModelList, "search");
                                        recyclerView.setAdapter(favouriteListAdapter);
                                        favouriteListAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBar.dismiss();
                                        recyclerView.setVisibility(View.GONE);
                                        noGameTxtvw.setVisibility(View.VISIBLE);
                                        noGameTxtvw.setText("No game found.");
                                    }
                                });
                            }
                        }
                        else {
                            // Without "Gamedata" the reply must carry Category.Desc. If either is
                            // absent, getJSONObject or getString throws and the catch shows the
                            // error toast.
                            JSONObject categoryObject = jsonObject.getJSONObject("Category");
                            final String desc =categoryObject.getString("Desc");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    recyclerView.setVisibility(View.GONE);
                                    noGameTxtvw.setVisibility(View.VISIBLE);
                                    noGameTxtvw.setText(desc);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                Toast.makeText(getApplicationContext(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // Non-2xx statuses get the same generic toast, whatever the body said.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            Toast.makeText(getApplicationContext(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Listens for CONNECTIVITY_ACTION through NetworkChangeReceiver; priority 100 only affects its
     * order among receivers of ordered broadcasts.
     */
    private void netAvailability() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(100);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkChangeReceiver != null) {
            // Unregisters the receiver that netAvailability registered in onCreate, matching the
            // one registration per instance.
            unregisterReceiver(networkChangeReceiver);
        }
    }
    @Override
    public void onitemClick(String gameUrl, String gameId, String orientation, String catName) {
        // The stored freeGames must be a decimal integer even for subscribed users; any other
        // value, null included, makes parseInt throw NumberFormatException.
        int freeGm = Integer.parseInt(sharedPrefrenceHelper.getStr("freeGames"));
        if (TextUtils.equals("subscribed", sharedPrefrenceHelper.getStr("subscriptionStatus"))) {
            Intent intent = new Intent(getApplicationContext(), GameWebViewActivity.class);
            intent.putExtra("game_link", gameUrl);
            intent.putExtra("game_id", gameId);
            intent.putExtra("ori", orientation);
            intent.putExtra("cat_name", catName);
            startActivity(intent);
        } else if (freeGm > 999) {
            Intent intent = new Intent(getApplicationContext(), GameWebViewActivity.class);
            intent.putExtra("game_link", gameUrl);
            intent.putExtra("game_id", gameId);
            intent.putExtra("ori", orientation);
            intent.putExtra("cat_name", catName);
            startActivity(intent);
        } else if(freeGm < 999 && freeGm > 0) {
            // The decrement is stored before the game starts; "1" becomes "0", so the next click
            // goes to the plan fetch.
            sharedPrefrenceHelper.setStr("freeGames", String.valueOf((Integer.parseInt(sharedPrefrenceHelper.getStr("freeGames")) - 1)));
            Intent intent = new Intent(getApplicationContext(), GameWebViewActivity.class);
            intent.putExtra("game_link", gameUrl);
            intent.putExtra("game_id", gameId);
            intent.putExtra("ori", orientation);
            intent.putExtra("cat_name", catName);
            startActivity(intent);
        }
        else {
            /*StartPayment*/
            plan_id = "";
            planInfo();
        }
    }


    /**
     * Posts Txn_ID and Page to Constants.PLAN_INFO_STATUS_URL. The reply must be a JSON array of
     * objects, each holding PlanID, duration and amount. planModelList is cleared and refilled in
     * reply order, and the subscription dialog opens only when at least one plan came back. A
     * network failure toasts the exception text, a non-2xx status toasts a generic message, and a
     * parse error only closes the progress dialog.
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
                    // Clears FLAG_NOT_TOUCHABLE so the window accepts touches, whatever the
                    // window's earlier state.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
        }
        RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(Constants.PLAN_INFO_STATUS_URL)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the search, a plan-fetch failure shows the exception's own text.
                        final String message = e.toString();
                        mProgressBar.dismiss();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                mProgressBar.dismiss();
                final String resStr = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        if (planModelList.size() != 0) {
                            // Cleared in place rather than replaced, so this stays the same list
                            // object that the dialog's adapter receives.
                            planModelList.clear();
                        }
                        // The plan reply is a bare JSON array, not an object; a reply that is an
                        // object throws here and lands in the catch.
                        JSONArray jsonArray = new JSONArray(resStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            PlanInfoModel planInfoModel = new PlanInfoModel();
                            JSONObject planJsonObject = jsonArray.getJSONObject(i);
                            planInfoModel.setPlanId(planJsonObject.getString("PlanID"));
                            planInfoModel.setPlanDuration(planJsonObject.getString("duration"));
                            planInfoModel.setPlanAmount(planJsonObject.getString("amount"));
                            planModelList.add(planInfoModel);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty plan array ends here with no dialog and no message.
                                if (planModelList.size() != 0) {
                                    showSubscriptnDialog();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(getApplicationContext(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds a title-less dialog from subscription_dialog that lists planModelList through a new
     * SubsPlanAdapter. The back icon, or a touch outside, closes it with no further action.
     * planInfo calls it only after filling the list with at least one plan.
     */
    public void showSubscriptnDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the layout's own background is drawn behind
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(R.layout.subscription_dialog);
        planRecyclerView = (RecyclerView) dialog.findViewById(R.id.plan_recyclerview);
        Button continueBtn = (Button) dialog.findViewById(R.id.pay_continue_btn);
        ImageView backImgvw = (ImageView) dialog.findViewById(R.id.back_imgvw);
        planRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        planRecyclerView.setHasFixedSize(true);
        // The adapter is kept in a field so the continue button can read getSelectedPlanId from
        // it.
        subsPlanAdapter = new SubsPlanAdapter(this, planModelList);
        planRecyclerView.setAdapter(subsPlanAdapter);
        subsPlanAdapter.notifyDataSetChanged();
        backImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a stored txnId the user is sent to login and this screen finishes;
                // otherwise the picked plan's id (the first until another is picked) goes to
                // payment. The dialog is shown only for a non-empty list.
                if (TextUtils.isEmpty(sharedPrefrenceHelper.getStr("txnId"))) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), PaymentActivity.class);
                    intent.putExtra("plan_id", subsPlanAdapter.getSelectedPlanId());
                    startActivity(intent);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

}
