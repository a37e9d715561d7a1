/*
 * Shows games as rows, each bound from the HomeModel at the same index, with a name, a banner
 * image, a favourite toggle and a play control. Tapping the play icon or the row passes the game's
 * url, id, orientation and name to the context, but only when that context implements
 * GameClickListener. Tapping a heart flips the icons and the model's fav value at once, then calls
 * addRemoveFav. That method shows the shared progress dialog and posts the change with OkHttp.
 * When the reply arrives on a background thread, it dismisses the dialog and toasts through the
 * Activity's UI thread. The context must therefore be an Activity for those reply paths, because
 * they cast it to reach runOnUiThread.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.mivaria.playrabbits.Comman.Constants;
import com.mivaria.playrabbits.Comman.ProgressBarUtils;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Interfaces.GameClickListener;
import com.mivaria.playrabbits.Models.HomeModel;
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

public class HomeMainAdapter extends RecyclerView.Adapter<HomeMainAdapter.MyViewHolder> {
    private LayoutInflater inflater;
    private Context ctx;
    private List<HomeModel> homeModelList;
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    /**
     * Every favourite request uses this one dialog, created with the adapter, and whichever reply
     * path runs closes it, so taps close together share it.
     */
    private ProgressDialog mProgressBar;
    private String responseMsg = "";
    /**
     * Content type of the JSON body sent with each favourite request.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");

    /**
     * The dialog returned here is kept for the adapter's lifetime, and each addRemoveFav call
     * shows it again. The list is held by reference, so later changes to it appear only after a
     * notify call.
     */
    public HomeMainAdapter(Context ctx, List<HomeModel> homeModelList) {
        sharedPrefrenceHelper = new SharedPrefrenceHelper(ctx);
        mProgressBar = ProgressBarUtils.showProgressDialog(ctx, "Please wait...");
        inflater = LayoutInflater.from(ctx);
        this.homeModelList = homeModelList;
        this.ctx = ctx;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.main_cat_layout, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The model is captured as final, so every listener below acts on this row's game.
        // Listeners are set again on each bind, so a reused holder never keeps an earlier game's
        // handlers.
        final HomeModel homeModel = homeModelList.get(position);
        holder.mGameNameTxtvw.setText(homeModel.getName());
        Glide.with(ctx)
                .load(homeModel.getImgUrl())
                .thumbnail(0.5f)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.mBannerImgvw);

        // Only a fav value of exactly "1" shows the like icon. Any other value, null included,
        // shows the unlike icon, because TextUtils.equals treats null as unequal to "1".
        if (TextUtils.equals("1", homeModel.getFav())){
            holder.likeImgvw.setVisibility(View.VISIBLE);
            holder.unlikeImgvw.setVisibility(View.GONE);
        }else {
            holder.likeImgvw.setVisibility(View.GONE);
            holder.unlikeImgvw.setVisibility(View.VISIBLE);
        }

        // Adds the game as a favourite. The icons flip at once, before the server replies, and the
        // model's fav value follows them, so a later rebind shows the same icon.
        holder.unlikeImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRemoveFav("1", homeModel.getId());
                homeModel.setFav("1");
                holder.likeImgvw.setVisibility(View.VISIBLE);
                holder.unlikeImgvw.setVisibility(View.GONE);
            }
        });

        // Mirrors the listener above. It sends Action "0", stores "0" in the model and swaps the
        // icons back before any reply arrives.
        holder.likeImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRemoveFav("0", homeModel.getId());
                homeModel.setFav("0");
                holder.likeImgvw.setVisibility(View.GONE);
                holder.unlikeImgvw.setVisibility(View.VISIBLE);
            }
        });

        // The play icon and the whole row start the same game. If the context does not implement
        // GameClickListener, the tap does nothing.
        holder.playImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ctx instanceof GameClickListener) {
                    ((GameClickListener) ctx).onitemClick(homeModel.getUrl(), homeModel.getId(), homeModel.getOrientation(), homeModel.getName());
                }
            }
        });

        holder.mMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ctx instanceof GameClickListener) {
                    ((GameClickListener) ctx).onitemClick(homeModel.getUrl(), homeModel.getId(), homeModel.getOrientation(), homeModel.getName());
                }
            }
        });

        // Runs a 500 ms fade-in each time the row is bound, so a row fades again when it is
        // rebound after a scroll or a data change.
        setFadeAnimation(holder.itemView);
    }

    @Override
    public int getItemCount() {
        return homeModelList.size();
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does not repeat the
     * findViewById calls.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView mGameNameTxtvw;
        ImageView mBannerImgvw, unlikeImgvw, likeImgvw, playImgvw;
        RelativeLayout mMainLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            mGameNameTxtvw = (TextView) itemView.findViewById(R.id.game_name_txtvw);
            mBannerImgvw = (ImageView) itemView.findViewById(R.id.banner_imgvw);
            unlikeImgvw = (ImageView) itemView.findViewById(R.id.unlike_imgvw);
            likeImgvw = (ImageView) itemView.findViewById(R.id.like_imgvw);
            mMainLayout = (RelativeLayout) itemView.findViewById(R.id.main_lyt);
            playImgvw = (ImageView) itemView.findViewById(R.id.play_imgvw);
        }
    }

    /**
     * Sends one favourite change for gameId, with action "1" to add and "0" to remove, as a JSON
     * POST carrying the stored transaction id. It returns at once, and the reply is handled later
     * on an OkHttp worker thread.
     */
    private void addRemoveFav(String action, String gameId) {
        mProgressBar.show();
        // A new client is built for every call.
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

        // For an add, the body reads {"Txn_ID": <stored id>, "Content_ID": gameId, "Action": "1"}.
        RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
        Request rqst = new Request.Builder()
                .url(Constants.ADD_REMOVE_FAVOURITE_URL)
                .post(body)
                .build();
        client.newCall(rqst).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only closes the dialog and shows no message.
                mProgressBar.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, before the status check, because string() consumes the
                // stream and can be read only once.
                String resp = response.body().string();


                // A 2xx reply must hold a "favourite" object with "Status" and "Desc". A missing
                // key or a body that is not JSON throws, and the catch below then closes the
                // dialog without a toast.
                if (response.isSuccessful()) {
                    try {
                        final JSONObject jsonObject = new JSONObject(resp);
                        final JSONObject favouriteObject = jsonObject.getJSONObject("favourite");
                        // Kept in a final local so each reply's UI runnable reads its own text. Both
                        // the success and the failure branch toast this same server text.
                        final String responseMsg = favouriteObject.getString("Desc");

                        ((Activity)ctx).runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Only a Status of exactly "success" takes this branch. It
                                    // differs from the other branch only in toasting with the
                                    // Activity rather than the application context.
                                    if (TextUtils.equals("success", favouriteObject.getString("Status"))){
                                        mProgressBar.dismiss();
                                        Toast.makeText(ctx, responseMsg, Toast.LENGTH_SHORT).show();
                                    }else {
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
                }else {
                    // Toasts must be shown from the UI thread
                    ((Activity)ctx).runOnUiThread(new Runnable() {
                        public void run() {
                            // Any non-2xx status ignores the body already read and shows a fixed
                            // generic message.
                            mProgressBar.dismiss();
                            Toast.makeText(ctx, "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fades a view from fully transparent to fully opaque over 500 ms. Each call starts a new
     * animation on the view.
     */
    public void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        view.startAnimation(anim);
    }

    /**
     * Returning the position gives every row its own view type. RecyclerView then reuses a holder
     * only for that same position, so onCreateViewHolder runs once per position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
