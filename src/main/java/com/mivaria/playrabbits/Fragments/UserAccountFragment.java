/*
 * Shows the user's account screen: on creation it links the views and posts the stored transaction
 * id as JSON to the profile endpoint through OkHttp. The asynchronous reply fills catRowModelList
 * with recently played games and sets three subscription text views. The games are reversed and
 * then shown in a horizontal RecyclerView. The "see all" row passes that same list to
 * SeeAllGameActivity, and the unsubscribe button opens UnsubscribeActivity. The list is filled on
 * OkHttp's background thread and read on the UI thread. All view work from the callbacks goes
 * through runOnUiThread and runs only while getActivity() is non-null.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.playrabbits.Activities.SeeAllGameActivity;
import com.mivaria.playrabbits.Activities.UnsubscribeActivity;
import com.mivaria.playrabbits.Adapters.GameCategoryRowAdapter;
import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Models.GameCatRowModel;
import com.mivaria.playrabbits.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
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

public class UserAccountFragment extends Fragment {

    /**
     * Source of the "txnId" value that identifies the user in the profile request.
     */
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    /**
     * Content type of the JSON request body built in accountDetails.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    private TextView mSubsDetailsTxtvw;
    private TextView mSubsRenwalTxtvw;
    private TextView mSubsDate;
    /**
     * Filled by the profile callback, reversed on the UI thread, and then handed both to the
     * adapter and to the see-all intent. Each fill appends to the list; nothing here clears it
     * first.
     */
    private List<GameCatRowModel> catRowModelList = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Created in onCreateView and shown by accountDetails; the success, failure and error paths
     * each dismiss it.
     */
    private ProgressDialog mProgressBar;
    private LinearLayout seeAllLayout;

    /**
     * Built only when the reply holds at least one game, so with an empty "Gamedata" array the
     * RecyclerView keeps no adapter.
     */
    private GameCategoryRowAdapter gameCategoryRowAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_account_layout, null);

        sharedPrefrenceHelper = new SharedPrefrenceHelper(getActivity());
        // Only creates the dialog here; accountDetails calls show() on it.
        mProgressBar = ProgressBarUtils.showProgressDialog(getActivity(), "Please wait...");

        recyclerView = view.findViewById(R.id.game_category_recyclervw);
        mSubsDetailsTxtvw =  view.findViewById(R.id.sbs_details_tctvw);
        mSubsRenwalTxtvw =  view.findViewById(R.id.renw_date_txtvw);
        mSubsDate =  view.findViewById(R.id.subs_date_txtvw);
        seeAllLayout = view.findViewById(R.id.seeall_layout);

        // Lays the recently played games out as one horizontal row.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // item changes do not force a relayout of the list view itself.
        recyclerView.setHasFixedSize(true);

        // Must come after all the views and mProgressBar are assigned, because the response
        // callbacks write to them.
        accountDetails();

        seeAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The cast is needed because the field is declared as List; the ArrayList behind
                // it is Serializable. The list holds whatever the callback has added so far, so a
                // tap before the reply arrives sends an empty list.
                bundle.putSerializable("GAME_LIST", (Serializable) catRowModelList);

                Intent intent = new Intent(getActivity(), SeeAllGameActivity.class);
                intent.putExtra("GAME_BUNDLE", bundle);
                // Fixed heading for the see-all screen, since this list is not tied to a server
                // category.
                intent.putExtra("CAT_NAME", "RECENTLY PLAYED GAME");
                startActivity(intent);
            }
        });

        view.findViewById(R.id.unsubscribe_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), UnsubscribeActivity.class));
            }
        });

        return view;
    }

    /**
     * Posts {"Txn_ID": stored txnId} to Constants.PROFILE_URL and handles the reply
     * asynchronously; the method returns as soon as the call is queued.
     */
    private void accountDetails() {
        mProgressBar.show();

        final OkHttpClient client = new OkHttpClient();

        final JSONObject json = new JSONObject();
        try {
            json.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
        } catch (JSONException e) {
            // On failure the dialog is closed, but the method still goes on and sends the request
            // with whatever the JSON object holds.
            e.printStackTrace();
            if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.dismiss();
                }
            });
        }

        RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(Constants.PROFILE_URL)
                .post(body)
                .build();

        // enqueue runs the call on OkHttp's worker thread, so every UI change below is posted with
        // runOnUiThread. The getActivity() checks skip the UI work when the fragment is no longer
        // attached.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.dismiss();
                        Toast.makeText(getActivity(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once, before the status check, because a response body string
                // can be consumed only a single time.
                final String res = response.body().string();
                if (response.isSuccessful()) {
                    try {

                        // The reply is expected to be an object with a "Gamedata" array and a
                        // "profile" object holding three string fields. Any missing key throws a
                        // JSONException, which the catch below turns into the error toast.
                        JSONObject jsnobject = new JSONObject(res);

                        final JSONArray jsonArray = jsnobject.getJSONArray("Gamedata");
                        final JSONObject profileJsnobj = jsnobject.getJSONObject("profile");
                        final String subsDate = profileJsnobj.getString("SubscriptionDate");
                        final String subsDetails = profileJsnobj.getString("SubscriptionDetails");
                        final String renewDate = profileJsnobj.getString("LastRenewalDate");

                        // Both branches close the dialog and fill the subscription texts; only the
                        // non-empty branch also builds the game row.
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                GameCatRowModel gameCatRowModel = new GameCatRowModel();
                                JSONObject object = jsonArray.getJSONObject(i);
                                gameCatRowModel.setId(object.getString("id"));
                                gameCatRowModel.setName(object.getString("name"));
                                gameCatRowModel.setCategory(object.getString("category"));
                                gameCatRowModel.setFav(object.getString("fav"));
                                gameCatRowModel.setImgUrl(object.getString("imageurl"));
                                gameCatRowModel.setUrl(object.getString("url"));
                                gameCatRowModel.setRating(object.getString("rating"));
                                gameCatRowModel.setOrientation(object.getString("ori"));
                                // Models are added on the background thread; the UI reads the list
                                // only after the runOnUiThread hop below.
                                catRowModelList.add(gameCatRowModel);
                            }

                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBar.dismiss();
                                        // Reverses the server's order for display, for example A,
                                        // B, C is shown as C, B, A. This changes the shared list
                                        // in place, so the see-all screen gets the reversed order
                                        // too.
                                        Collections.reverse(catRowModelList);
                                        // A new adapter is made for each reply rather than
                                        // updating an existing one.
                                        gameCategoryRowAdapter = new GameCategoryRowAdapter(getActivity(), catRowModelList);
                                        recyclerView.setAdapter(gameCategoryRowAdapter);
                                        gameCategoryRowAdapter.notifyDataSetChanged();


                                        mSubsDetailsTxtvw.setText(subsDetails);
                                        mSubsDate.setText(subsDate);
                                        mSubsRenwalTxtvw.setText(renewDate);

                                    }
                                });
                        } else if (getActivity() != null) {
                            // No games played yet: still close the dialog and show the subscription details
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    mSubsDetailsTxtvw.setText(subsDetails);
                                    mSubsDate.setText(subsDate);
                                    mSubsRenwalTxtvw.setText(renewDate);
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    Toast.makeText(getActivity(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                                }
                            });
                    }

                } else {
                    // Non-2xx responses get the same generic error toast as network failures.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mProgressBar.dismiss();
                                Toast.makeText(getActivity(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            }
        });
    }

    /**
     * Replaces the contents of R.id.fragment_container with the given fragment. Returns true when
     * it did so and false for a null argument. It calls getActivity() without a check, so the
     * fragment must be attached.
     */
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            return true;
        }
        return false;
    }

}
