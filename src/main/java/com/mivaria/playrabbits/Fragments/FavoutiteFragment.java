/*
 * Shows the user's favourite games in a vertical RecyclerView. onCreateView sets up the views and
 * a progress dialog, then favouriteList posts the stored transaction and user IDs with a fixed
 * category ID as JSON to Constants.CATEGORY_URL through OkHttp. The reply arrives on a background
 * thread, so view changes are posted with runOnUiThread; they dismiss the dialog and show either
 * the game list, a text sent by the server, or a no-favourites message. The search icon opens
 * SearchActivity with a custom transition.
 */
package com.mivaria.playrabbits.Fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.playrabbits.Activities.SearchActivity;
import com.mivaria.playrabbits.Adapters.FavouriteListAdapter;
import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Models.GameCatRowModel;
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

public class FavoutiteFragment extends Fragment {


    /**
     * A new adapter is created for each reply that holds at least one game.
     */
    private FavouriteListAdapter favouriteListAdapter;

    /**
     * Replaced on the OkHttp callback thread, then handed to the adapter inside the UI-thread
     * runnable.
     */
    private List<GameCatRowModel> fabModelList = new ArrayList<>();
    /**
     * Created in onCreateView before favouriteList, which calls show() on it at once; the UI
     * callbacks dismiss it.
     */
    private ProgressDialog mProgressBar;
    private RecyclerView recyclerView;
    private TextView noGameTxtvw;
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    private ImageView mSearchImgvw;


    /**
     * Content type for the POST body that favouriteList builds from its JSONObject.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.favourite_layout, null);
        sharedPrefrenceHelper = new SharedPrefrenceHelper(getActivity());

        mProgressBar = ProgressBarUtils.showProgressDialog(getActivity(), "Please wait...");

        recyclerView = (RecyclerView) v.findViewById(R.id.favourite_recyclervw);
        noGameTxtvw = (TextView) v.findViewById(R.id.no_game_txtvw);
        mSearchImgvw = (ImageView) v.findViewById(R.id.search_fav);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        // A fixed size lets the RecyclerView skip measuring itself again when its adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        // Runs on each view creation, so coming back to the fragment reloads the list from the
        // server.
        favouriteList();

        mSearchImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
                // Called right after startActivity so the enter and exit animations apply to that
                // transition.
                getActivity().overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
            }
        });


        return v;
    }


    private void favouriteList() {

        mProgressBar.show();

        OkHttpClient client = new OkHttpClient();
        JSONObject jsonObject = new JSONObject();
        try {

            // Sends the stored txnId and userId; Category_ID is always the constant "51".
            jsonObject.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
            jsonObject.put("User_ID", sharedPrefrenceHelper.getStr("userId"));
            jsonObject.put("Category_ID", "51");

        } catch (JSONException e) {
            e.printStackTrace();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.dismiss();
                    }
                });
            }
        }

        RequestBody requestBody = RequestBody.create(MEDIA_TYPE, jsonObject.toString());

        okhttp3.Request requestt = new okhttp3.Request.Builder()
                .url(Constants.CATEGORY_URL)
                .post(requestBody)
                .build();

        // enqueue runs the call on OkHttp's threads, so both callbacks run off the UI thread and
        // must post every view change through runOnUiThread.
        client.newCall(requestt).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getActivity() is null once the fragment is detached; the update is then dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            Toast.makeText(getActivity(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read into a String once, because its stream cannot be read a second
                // time.
                final String resp = response.body().string();
                if (response.isSuccessful()) {
                    try {

                        // A body that is not valid JSON throws here, and the catch below shows the
                        // no-favourites message.
                        JSONObject responseObject = new JSONObject(resp);
                        // Filled anew for each reply, so a view created again does not repeat
                        // the favourites.
                        fabModelList = new ArrayList<>();
                        // Gamedata is checked before Category, so a reply holding both shows the
                        // games.
                        if (responseObject.has("Gamedata")) {

                            JSONArray jsonArray = responseObject.getJSONArray("Gamedata");
                            if (jsonArray.length() != 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    GameCatRowModel cat_model = new GameCatRowModel();
                                    JSONObject favouriteObject = jsonArray.getJSONObject(i);
                                    // Every item needs all eight keys; one missing key throws, and
                                    // the catch shows the no-favourites message even if earlier
                                    // items parsed.
                                    cat_model.setId(favouriteObject.getString("id"));
                                    cat_model.setName(favouriteObject.getString("name"));
                                    cat_model.setCategory(favouriteObject.getString("category"));
                                    cat_model.setFav(favouriteObject.getString("fav"));
                                    cat_model.setImgUrl(favouriteObject.getString("imageurl"));
                                    cat_model.setUrl(favouriteObject.getString("url"));
                                    cat_model.setRating(favouriteObject.getString("rating"));
                                    cat_model.setOrientation(favouriteObject.getString("ori"));
                                    fabModelList.add(cat_model);
                                }

                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mProgressBar.dismiss();
                                            noGameTxtvw.setVisibility(View.GONE);
                                            recyclerView.setVisibility(View.VISIBLE);
                                            // The adapter is built on the UI thread from the list
                                            // filled above, with the string "fav" as its third
                                            // argument.
                                            favouriteListAdapter = new FavouriteListAdapter(getActivity(), fabModelList, "fav");
                                            recyclerView.setAdapter(favouriteListAdapter);
                                            favouriteListAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }

                            } else {
                                // The catch below dismisses the dialog and shows the empty-list
                                // message.
                                throw new JSONException("No favourites");
                            }


                        } else if (responseObject.has("Category")) {
                            // The server's CategoryDesc text is shown in place of the list; a
                            // missing key here also ends in the catch below.
                            JSONObject categoryObject = responseObject.getJSONObject("Category");
                            final String text = categoryObject.getString("CategoryDesc");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    recyclerView.setVisibility(View.GONE);
                                    noGameTxtvw.setVisibility(View.VISIBLE);
                                    noGameTxtvw.setText(text);
                                }
                            });
                        }

                    } catch (Exception e) {

                        // Catches every exception from parsing and view setup, including the
                        // JSONException thrown for an empty Gamedata array, and shows one shared
                        // message.
                        e.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    noGameTxtvw.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                    noGameTxtvw.setText("No Favourite Game found.");
                                }
                            });
                        }
                    }


                } else {
                    // A status outside 200 to 299 shows the no-favourites message rather than the
                    // error toast that onFailure uses for network errors.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.dismiss();
                                noGameTxtvw.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                noGameTxtvw.setText("No Favourite Game found.");
                            }
                        });
                    }
                }

            }
        });
    }


}
