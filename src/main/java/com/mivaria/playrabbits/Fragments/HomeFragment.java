/*
 * Builds the home screen from two POSTs to Constants.CATEGORY_URL: a horizontal strip of banner
 * games and a vertical list of category rows. onCreateView starts categoryBanner (category "50")
 * and allCategory (category "0"), then finds the views and wires the arrow buttons. Both replies
 * arrive on OkHttp's thread and touch views only through runOnUiThread. The category reply is
 * parsed key by key into GameCatModel rows, and loadData gives each row its own copy of the game
 * list before the next key reuses the shared scratch list. A row's see-all click opens
 * SeeAllFragment through loadFragment with that category's id and name.
 */
package com.mivaria.playrabbits.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivaria.playrabbits.Adapters.GameCategoryAdapter;
import com.mivaria.playrabbits.Adapters.HomeMainAdapter;
import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Comman.SnapHelperOneByOne;
import com.mivaria.playrabbits.Models.GameCatModel;
import com.mivaria.playrabbits.Models.GameCatRowModel;
import com.mivaria.playrabbits.Models.HomeModel;
import com.mivaria.playrabbits.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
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

public class HomeFragment extends Fragment {

    /**
     * Banner strip; it gets an adapter only when the banner reply holds at least one game.
     */
    private RecyclerView mMainrecyclerView;
    /**
     * Vertical list with one row for each category that came back non-empty.
     */
    private RecyclerView mGameCatrecyclerView;
    private HomeMainAdapter mGameAdapter;
    private GameCategoryAdapter gameCategoryAdapter;
    /**
     * Banner games, appended in reply order by categoryBanner and passed to HomeMainAdapter.
     */
    private List<HomeModel> homeModelArrayList = new ArrayList<>();
    /**
     * Category keys read from the category "0" reply, in display order. This order sets the row
     * order; seeAllClicked sends the id of the row's category, not its position.
     */
    private List<String> homeCatNameList = new ArrayList<>();
    /**
     * Rows shown by GameCategoryAdapter and indexed by seeAllClicked. loadData replaces this field
     * with a freshly deserialized list after each non-empty category, so later adds go into that
     * new list.
     */
    private List<GameCatModel> catModelArrayList = new ArrayList<>();
    private List<GameCatModel> mFinalcatModelArrayList = new ArrayList<>();
    /**
     * Scratch list for one category's games, cleared before each key is parsed; a finished
     * GameCatModel only stops sharing it once loadData has copied it.
     */
    private List<GameCatRowModel> mGameCatRowModelList = new ArrayList<>();
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    private String responseMsg = "";
    private ImageView mLeftArrow, mRightArrow;
    /**
     * Content type of every request body here, since each call posts a JSON object.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    /**
     * One dialog for both requests; show() is called by each request and each reply path dismisses
     * it on the UI thread.
     */
    private ProgressDialog mProgressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_layout, null);
        sharedPrefrenceHelper = new SharedPrefrenceHelper(getActivity());
        mProgressBar = ProgressBarUtils.showProgressDialog(getActivity(), "Please wait...");
        // Both requests start before the views below are looked up. Their replies reach the views
        // only through runnables posted to the UI thread, and those run after onCreateView
        // returns, so the recycler views are assigned by then.
        categoryBanner();
        allCategory();
        mMainrecyclerView = view.findViewById(R.id.game_recycler);
        mGameCatrecyclerView = view.findViewById(R.id.geam_cat_recycler);
        mLeftArrow = view.findViewById(R.id.left_arrow);
        mRightArrow = view.findViewById(R.id.right_arrow);
        // Final so the scroll listener and both arrow listeners can read its visible positions.
        final LinearLayoutManager mainLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mMainrecyclerView.setLayoutManager(mainLayoutManager);
        new SnapHelperOneByOne().attachToRecyclerView(mMainrecyclerView);
        mMainrecyclerView.setNestedScrollingEnabled(false);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, so it can skip relayout of the parent.
        mMainrecyclerView.setHasFixedSize(true);
        mGameCatrecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mGameCatrecyclerView.setNestedScrollingEnabled(false);
        mGameCatrecyclerView.setHasFixedSize(true);

        mMainrecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Arrow visibility follows the first fully visible banner each time the scroll
                // state changes. With 5 banners, position 4 hides the right arrow, 0 hides the
                // left arrow, and 1 to 3 show both. When no banner is fully visible the position
                // is RecyclerView.NO_POSITION (-1), which takes the middle branch and shows both
                // arrows.
                if (mainLayoutManager.findFirstCompletelyVisibleItemPosition() == mMainrecyclerView.getAdapter().getItemCount() - 1) {
                    mRightArrow.setVisibility(View.GONE);
                    mLeftArrow.setVisibility(View.VISIBLE);
                } else if (mainLayoutManager.findFirstCompletelyVisibleItemPosition() != 0) {
                    mRightArrow.setVisibility(View.VISIBLE);
                    mLeftArrow.setVisibility(View.VISIBLE);
                } else if (mainLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    mLeftArrow.setVisibility(View.GONE);
                    mRightArrow.setVisibility(View.VISIBLE);
                }
            }
        });

        mLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one from the first partly visible banner: first visible 3 scrolls to
                // 2. At 1 or 0 it scrolls to 0 and hides the left arrow at once instead of waiting
                // for the scroll listener.
                if (mainLayoutManager.findFirstVisibleItemPosition() > 1) {
                    mMainrecyclerView.smoothScrollToPosition(mainLayoutManager.findFirstVisibleItemPosition() - 1);
                } else {
                    mMainrecyclerView.smoothScrollToPosition(0);
                    mLeftArrow.setVisibility(View.GONE);
                }
            }
        });

        mRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left arrow is shown before scrolling; the target is one past the last
                // visible banner, so last visible 2 scrolls to 3.
                mLeftArrow.setVisibility(View.VISIBLE);
                mMainrecyclerView.smoothScrollToPosition(mainLayoutManager.findLastVisibleItemPosition() + 1);
            }
        });
        return view;
    }

    /**
     * Posts Txn_ID (the stored "txnId") and Category_ID "50", and fills the banner strip from the
     * reply, which must be a JSON array of game objects. A network failure, a non-2xx status, a
     * body that is not a JSON array or a game missing a key all dismiss the dialog and show the
     * same toast.
     */
    private void categoryBanner() {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject jsonObjRequest = new JSONObject();
        try {
            jsonObjRequest.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
            jsonObjRequest.put("Category_ID", "50");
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

        // enqueue runs the call off the main thread, and both callbacks run on OkHttp's thread.
        // Every UI change is therefore posted through runOnUiThread, and it is skipped when
        // getActivity() is null, here or when it runs, because the fragment is no longer attached.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.dismiss();
                            if (getActivity() == null) {
                                return;
                            }
                            Toast.makeText(getActivity(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // string() consumes the body, so it is read once here, before the status check,
                // and used by both branches.
                final String jsonData = response.body().string();

                if (response.isSuccessful()) {
                    try {
                        JSONArray mainarry = new JSONArray(jsonData);
                        // An empty array sets no adapter and posts nothing, so this path does not
                        // dismiss the dialog.
                        if (mainarry.length() != 0) {
                            for (int i = 0; i < mainarry.length(); i++) {
                                HomeModel mModel = new HomeModel();
                                JSONObject gameObject = mainarry.getJSONObject(i);
                                // getString throws when a key is absent, so one game missing any
                                // of these eight keys sends the reply to the catch block and no
                                // adapter is set.
                                mModel.setId(gameObject.getString("id"));
                                mModel.setName(gameObject.getString("name"));
                                mModel.setCategory(gameObject.getString("category"));
                                mModel.setFav(gameObject.getString("fav"));
                                mModel.setImgUrl(gameObject.getString("imageurl"));
                                mModel.setUrl(gameObject.getString("url"));
                                mModel.setRating(gameObject.getString("rating"));
                                mModel.setOrientation(gameObject.getString("ori"));
                                homeModelArrayList.add(mModel);
                            }
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stuff that updates the UI
                                        mProgressBar.dismiss();
                                        // The dialog is dismissed before this check, so it closes
                                        // even when the fragment has left its activity meanwhile.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        mGameAdapter = new HomeMainAdapter(getActivity(), homeModelArrayList);
                                        mMainrecyclerView.setAdapter(mGameAdapter);
                                        mGameAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.dismiss();
                                    if (getActivity() == null) {
                                        return;
                                    }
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
                                if (getActivity() == null) {
                                    return;
                                }
                                Toast.makeText(getActivity(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Posts Txn_ID, Category_ID "0" and User_ID, and builds the category rows from the reply: a
     * JSON object whose keys are category names, each mapping to an array of games. Besides the
     * failures handled as in categoryBanner, a reply missing any of the five fixed keys also ends
     * in the toast, because getJSONArray throws for an absent key.
     */
    private void allCategory() {
        mProgressBar.show();
        OkHttpClient client = new OkHttpClient();
        JSONObject jsonObjRequest = new JSONObject();
        try {
            jsonObjRequest.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
            jsonObjRequest.put("Category_ID", "0");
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
                            if (getActivity() == null) {
                                return;
                            }
                            Toast.makeText(getActivity(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                final String jsonData = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        JSONObject mObj = new JSONObject(jsonData);
                        // MostPopular is optional and becomes the first row when present; the five
                        // names after it are looked up in every reply.
                        if (mObj.has("MostPopular")) {
                            homeCatNameList.add("MostPopular");

                        }
                        homeCatNameList.add("Action");
                        homeCatNameList.add("Arcade");
                        homeCatNameList.add("Logic");
                        homeCatNameList.add("Puzzle");
                        homeCatNameList.add("Adventure");
                        // Example: no MostPopular key, Action with 3 games, Arcade empty. The loop
                        // runs over Action to Adventure; Action becomes row 0, Arcade adds no row,
                        // and the next non-empty category becomes row 1.
                        for (int i = 0; i < homeCatNameList.size(); i++) {
                            GameCatModel mModel = new GameCatModel();
                            JSONArray mainarry = mObj.getJSONArray(homeCatNameList.get(i));
                            // Cleared because the same list object backs the GameCatModel built
                            // from the previous key until loadData swaps in copies.
                            if (mGameCatRowModelList.size() != 0) {
                                mGameCatRowModelList.clear();
                            }
                            // An empty category adds no row and skips the preference round-trip.
                            if (mainarry.length() != 0) {
                                for (int j = 0; j < mainarry.length(); j++) {
                                    GameCatRowModel mmModel = new GameCatRowModel();
                                    JSONObject gameObject = mainarry.getJSONObject(j);
                                    mmModel.setId(gameObject.getString("id"));
                                    mmModel.setName(gameObject.getString("name"));
                                    mmModel.setCategory(gameObject.getString("category"));
                                    mmModel.setFav(gameObject.getString("fav"));
                                    mmModel.setImgUrl(gameObject.getString("imageurl"));
                                    mmModel.setUrl(gameObject.getString("url"));
                                    mmModel.setRating(gameObject.getString("rating"));
                                    mmModel.setOrientation(gameObject.getString("ori"));
                                    mGameCatRowModelList.add(mmModel);
                                }
                                mModel.setCatName(homeCatNameList.get(i));
                                mModel.setGameCatRowModelList(mGameCatRowModelList);
                                catModelArrayList.add(mModel);
                                // Round-trip through preferences so each category keeps its own copy of the shared row list
                                SharedPreferences sp;
                                SharedPreferences.Editor editor;
                                // Each pass overwrites "gamecat_list" with the whole list so far;
                                // after Action and Logic it holds those two categories.
                                sp = getActivity().getSharedPreferences("gamecatsp", Context.MODE_PRIVATE);
                                editor = sp.edit();
                                editor.putString("gamecat_list", new Gson().toJson(catModelArrayList));
                                // apply() updates the in-memory preferences at once and writes to
                                // disk in the background, so the loadData call right after already
                                // reads this value.
                                editor.apply();
                                // Afterwards catModelArrayList is a new list in which every
                                // GameCatModel, including the one just added, holds its own
                                // deserialized game list.
                                loadData();
                            }
                        }

                        // Runs once after all keys; when every category was empty the adapter gets
                        // the original empty list and no row is shown.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stuff that updates the UI
                                    mProgressBar.dismiss();
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    gameCategoryAdapter = new GameCategoryAdapter(getActivity(), catModelArrayList, new GameCategoryAdapter.RecyclerViewClickListener() {
                                        @Override
                                        public void seeAllClicked(View v, int position) {
                                            Bundle bundle = new Bundle();
                                            // position is the adapter position of the clicked row
                                            // and indexes the same catModelArrayList the adapter
                                            // was built with.
                                            String catName = catModelArrayList.get(position).getCatName();
                                            // MostPopular sends category id "6"; Action to
                                            // Adventure send "1" to "5", whichever rows came back
                                            // empty.
                                            if (TextUtils.equals("MostPopular", catName)) {
                                                bundle.putString("cat_id", "6");
                                            } else {
                                                // Logic is at index 2, so its row sends "3"; a name
                                                // outside the list would give indexOf -1 and send
                                                // "0".
                                                bundle.putString("cat_id", String.valueOf(Arrays.asList("Action", "Arcade", "Logic", "Puzzle", "Adventure").indexOf(catName) + 1));
                                            }
                                            // The category key itself, such as "MostPopular",
                                            // becomes SeeAllFragment's title.
                                            bundle.putString("cat_name", catModelArrayList.get(position).getCatName());
                                            SeeAllFragment mFragment = new SeeAllFragment();
                                            mFragment.setArguments(bundle);
                                            loadFragment(mFragment);
                                        }
                                    });
                                    mGameCatrecyclerView.setAdapter(gameCategoryAdapter);
                                    gameCategoryAdapter.notifyDataSetChanged();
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
                                    if (getActivity() == null) {
                                        return;
                                    }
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
                                if (getActivity() == null) {
                                    return;
                                }
                                Toast.makeText(getActivity(), "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Replaces catModelArrayList with a Gson copy of what allCategory just stored under
     * "gamecat_list". The anonymous TypeToken subclass keeps the generic List<GameCatModel> type,
     * which Gson needs to build GameCatModel elements instead of plain maps. With no stored value
     * getString returns null, Gson returns null for null input, and the field becomes null.
     */
    private void loadData() {
        // Restore preferences
        SharedPreferences mPrefs = getActivity().getSharedPreferences("gamecatsp", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = mPrefs.getString("gamecat_list", null);
        Type type = new TypeToken<List<GameCatModel>>() {
        }.getType();
        catModelArrayList = gson.fromJson(json, type);
    }

    /**
     * Swaps whatever is in R.id.fragment_container for the given fragment without adding a
     * back-stack entry; it returns false only for a null fragment, and seeAllClicked ignores the
     * result.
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
