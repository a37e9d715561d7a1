/*
 * Shows every game of one category in a two-column staggered grid. onCreateView reads the category
 * id and name from the arguments bundle that HomeFragment builds, shows the name as the title and
 * passes the id to allCategory. allCategory posts that id to Constants.CATEGORY_URL and parses the
 * JSON array reply into GameCatRowModel items on OkHttp's thread. It then hands the list to a new
 * SeeAllAdapter on the UI thread.
 */
package com.mivaria.playrabbits.Fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.playrabbits.Adapters.SeeAllAdapter;
import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.ItemOffsetDecoration;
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

public class SeeAllFragment extends Fragment {
    private RecyclerView mSeeallRecyclerView;
    private ImageView mBackImgvw;
    private TextView mGameCatTxtvw;
    private SeeAllAdapter seeAllAdapter;
    /**
     * Shown when the request starts and dismissed on each reply path.
     */
    private ProgressDialog mProgressBar;
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    /**
     * Filled anew for each reply, so a view created again does not repeat the games.
     */
    private List<GameCatRowModel> catRowModelList = new ArrayList<>();
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.see_allgame_layout, null);
        // The fragment must be created with a bundle holding "cat_id" and "cat_name"; without
        // arguments getArguments() returns null and this line throws.
        String catId = getArguments().getString("cat_id");
        String catName = getArguments().getString("cat_name");
        sharedPrefrenceHelper = new SharedPrefrenceHelper(getActivity());
        mProgressBar = ProgressBarUtils.showProgressDialog(getActivity(), "Please wait...");
        mSeeallRecyclerView = view.findViewById(R.id.seeall_recycler);
        mGameCatTxtvw = view.findViewById(R.id.game_cat_txtvw);
        mGameCatTxtvw.setText(catName);
        // Two columns scrolling vertically, in a staggered grid.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mSeeallRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.grid_dimnsn_offset);
        mSeeallRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mSeeallRecyclerView.addItemDecoration(itemDecoration);
        mSeeallRecyclerView.setHasFixedSize(true);
        // Called after the grid is configured; the reply reaches it only through a runnable posted
        // to the UI thread.
        allCategory(catId);
        return view;
    }

    /**
     * Posts Txn_ID, the given Category_ID and User_ID; from HomeFragment the id is "6" for
     * MostPopular or "1" to "5" for the fixed categories. A network error, a non-2xx reply, a body
     * that is not a JSON array or a game missing a key all end in the same toast.
     */
    private void allCategory(String catId) {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject jsonObjRequest = new JSONObject();
        try {
            jsonObjRequest.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
            jsonObjRequest.put("Category_ID", catId);
            jsonObjRequest.put("User_ID", sharedPrefrenceHelper.getStr("userId"));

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
        RequestBody body = RequestBody.create(MEDIA_TYPE, jsonObjRequest.toString());
        Request request = new Request.Builder()
                .url(Constants.CATEGORY_URL)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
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
            public void onResponse(Call call, final Response response) throws IOException {

                // Read once before the status check, because string() consumes the body.
                final String jsonData = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        mProgressBar.dismiss();
                        catRowModelList = new ArrayList<>();
                        // An empty array leaves the list empty, so the grid shows no items and the
                        // dialog is still dismissed.
                        JSONArray mainarry = new JSONArray(jsonData);
                        for (int j = 0; j < mainarry.length(); j++) {
                            GameCatRowModel mmModel = new GameCatRowModel();
                            // Every game object needs all eight keys; getString throws on a
                            // missing one, and the catch block shows the toast instead of setting
                            // the grid.
                            JSONObject gameObject = mainarry.getJSONObject(j);
                            mmModel.setId(gameObject.getString("id"));
                            mmModel.setName(gameObject.getString("name"));
                            mmModel.setCategory(gameObject.getString("category"));
                            mmModel.setFav(gameObject.getString("fav"));
                            mmModel.setImgUrl(gameObject.getString("imageurl"));
                            mmModel.setUrl(gameObject.getString("url"));
                            mmModel.setRating(gameObject.getString("rating"));
                            mmModel.setOrientation(gameObject.getString("ori"));
                            catRowModelList.add(mmModel);
                        }
                        // If the fragment has been detached by now, nothing is posted and no
                        // adapter is set.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stuff that updates the UI
                                    mProgressBar.dismiss();
                                    // A new adapter is built over the list made for this reply.
                                    seeAllAdapter = new SeeAllAdapter(getActivity(), catRowModelList);
                                    mSeeallRecyclerView.setAdapter(seeAllAdapter);
                                    seeAllAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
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
                } else {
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
            }
        });
    }

}
