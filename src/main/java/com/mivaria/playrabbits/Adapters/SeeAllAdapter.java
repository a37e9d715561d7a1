/*
 * Shows a full list of games, each row bound from the GameCatRowModel at its index with a name, an
 * image, a star rating with "x/5" text, favourite icons and a play control. The play icon or a tap
 * on the row passes url, id, orientation and name to the context when it implements
 * GameClickListener. A heart tap flips the icons and the model's fav value immediately, then
 * addRemoveFav shows the shared dialog and posts the change with OkHttp. Its reply is handled on a
 * worker thread and sent to the UI thread by casting the context to Activity, so the context must
 * be an Activity.
 */
package com.mivaria.playrabbits.Adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Interfaces.GameClickListener;
import com.mivaria.playrabbits.Models.GameCatRowModel;
import com.mivaria.playrabbits.R;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SeeAllAdapter extends RecyclerView.Adapter<SeeAllAdapter.MyViewHolder> {
    private LayoutInflater inflater;
    private Context ctx;
    private List<GameCatRowModel> gameCatModelList;
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    /**
     * One dialog, built with the adapter, is shown by every favourite request and closed by
     * whichever reply path runs.
     */
    private ProgressDialog mProgressBar;
    private String responseMsg = "";
    /**
     * Content type of the JSON favourite request body.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");

    /**
     * The dialog returned here is kept and shown again by each addRemoveFav call. The list is kept
     * by reference.
     */
    public SeeAllAdapter(Context ctx, List<GameCatRowModel> gameCatModelList) {
        sharedPrefrenceHelper = new SharedPrefrenceHelper(ctx);
        mProgressBar = ProgressBarUtils.showProgressDialog(ctx, "Please wait...");
        inflater = LayoutInflater.from(ctx);
        this.gameCatModelList = gameCatModelList;
        this.ctx = ctx;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.seeall_item_layout, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The model is captured as final so each listener acts on this row's game. Listeners are
        // reset on every bind, so a reused holder drops handlers from an earlier game.
        final GameCatRowModel gameCatModel = gameCatModelList.get(position);
        holder.gameNameTxtvw.setText(gameCatModel.getName());
        // getRating must hold a numeric string. For "4.5" the bar shows 4.5 stars and the text
        // reads "4.5/5". A null or non-numeric rating throws during bind.
        holder.ratingBar.setRating(Float.parseFloat(gameCatModel.getRating()));
        holder.rtngTxtvw.setText(gameCatModel.getRating() + "/5");
        Glide.with(ctx)
                .load(gameCatModel.getImgUrl())
                .thumbnail(0.5f)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.gameImgvw);

        // Only "1" counts as liked. Every other fav value, null included, shows the unlike icon.
        if (TextUtils.equals("1", gameCatModel.getFav())) {
            holder.likeImgvw.setVisibility(View.VISIBLE);
            holder.unlikeImgvw.setVisibility(View.GONE);
        } else {
            holder.likeImgvw.setVisibility(View.GONE);
            holder.unlikeImgvw.setVisibility(View.VISIBLE);
        }

        // Sends an add and shows the liked icon immediately. The model's fav value follows, so
        // rebinding shows the same icon.
        holder.unlikeImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRemoveFav("1", gameCatModel.getId());
                gameCatModel.setFav("1");
                holder.likeImgvw.setVisibility(View.VISIBLE);
                holder.unlikeImgvw.setVisibility(View.GONE);
            }
        });

        // Removal path: sends Action "0", stores "0" in the model and restores the unlike icon
        // before any reply arrives.
        holder.likeImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRemoveFav("0", gameCatModel.getId());
                gameCatModel.setFav("0");
                holder.likeImgvw.setVisibility(View.GONE);
                holder.unlikeImgvw.setVisibility(View.VISIBLE);
            }
        });

        // The play icon and the whole row open the same game. Nothing happens if the context is
        // not a GameClickListener.
        holder.playImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ctx instanceof GameClickListener) {
                    ((GameClickListener) ctx).onitemClick(gameCatModel.getUrl(), gameCatModel.getId(), gameCatModel.getOrientation(), gameCatModel.getName());
                }
            }
        });

        holder.mMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ctx instanceof GameClickListener) {
                    ((GameClickListener) ctx).onitemClick(gameCatModel.getUrl(), gameCatModel.getId(), gameCatModel.getOrientation(), gameCatModel.getName());
                }
            }
        });

        // Fades the row in over 500 ms on every bind, rebinds included.
        setFadeAnimation(holder.itemView);
    }

    @Override
    public int getItemCount() {
        return gameCatModelList.size();
    }

    /**
     * Looks up the row's views once when the layout is inflated, so binding only sets values.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView rtngTxtvw, gameNameTxtvw;
        ImageView gameImgvw, unlikeImgvw, likeImgvw, playImgvw;
        RatingBar ratingBar;
        LinearLayout mMainLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            gameImgvw = (ImageView) itemView.findViewById(R.id.game_imgvw);
            unlikeImgvw = (ImageView) itemView.findViewById(R.id.unlike_imgvw);
            likeImgvw = (ImageView) itemView.findViewById(R.id.like_imgvw);
            playImgvw = (ImageView) itemView.findViewById(R.id.play_imgvw);
            gameNameTxtvw = (TextView) itemView.findViewById(R.id.game_name_txtvw);
            rtngTxtvw = (TextView) itemView.findViewById(R.id.rating_txtvw);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            mMainLayout = (LinearLayout) itemView.findViewById(R.id.main_lyt);
        }
    }

    /**
     * Posts one favourite change, with action "1" to add and "0" to remove, as JSON holding the
     * stored transaction id and gameId. enqueue returns at once, and the callbacks run on an
     * OkHttp worker thread.
     */
    private void addRemoveFav(String action, String gameId) {
        mProgressBar.show();
        // A fresh client is created on each call.
        OkHttpClient client = new OkHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("Txn_ID", SharedPrefrenceHelper.getStr("txnId"));
            json.put("Content_ID", gameId);
            json.put("Action", action);
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressBar.dismiss();
        }

        // An add for game "12" sends {"Txn_ID": <stored id>, "Content_ID": "12", "Action": "1"}.
        RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
        Request rqst = new Request.Builder()
                .url(Constants.ADD_REMOVE_FAVOURITE_URL)
                .post(body)
                .build();
        client.newCall(rqst).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure just closes the dialog, with no message.
                mProgressBar.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read before the status check because the body stream can be consumed only once.
                String resp = response.body().string();


                // A 2xx reply must contain "favourite" with "Status" and "Desc". If either is
                // missing or the body is not JSON, the catch below closes the dialog and no toast
                // appears.
                if (response.isSuccessful()) {
                    try {
                        final JSONObject jsonObject = new JSONObject(resp);
                        final JSONObject favouriteObject = jsonObject.getJSONObject("favourite");
                        // Kept in a final local so each reply's UI runnable reads its own text. The
                        // same server text is toasted whether Status is "success" or not.
                        final String responseMsg = favouriteObject.getString("Desc");

                        ((Activity) ctx).runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Only the exact text "success" picks this branch. The
                                    // branches differ only in which context builds the toast.
                                    if (TextUtils.equals("success", favouriteObject.getString("Status"))) {
                                        mProgressBar.dismiss();
                                        Toast.makeText(ctx, responseMsg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        mProgressBar.dismiss();
                                        Toast.makeText(ctx.getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        mProgressBar.dismiss();
                    }
                } else {
                    // Toasts must be shown from the UI thread
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        public void run() {
                            // A non-2xx reply shows a fixed generic message and ignores the body.
                            mProgressBar.dismiss();
                            Toast.makeText(ctx, "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fades a view from transparent to opaque over 500 ms.
     */
    public void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        view.startAnimation(anim);
    }

    /**
     * Every position gets its own view type, so a holder is reused only for the same position and
     * one is created per position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
