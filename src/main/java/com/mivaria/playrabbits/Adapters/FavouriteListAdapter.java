/*
 * Lists games as rows with an image, name, star rating and a like/unlike toggle, and lets the user
 * play a game or change its favourite state. onBindViewHolder fills each row from a
 * GameCatRowModel and sets its click handlers. The heart icons call addRemoveFav, which POSTs the
 * change with OkHttp and reports the server's reply in a Toast on the UI thread, while the model
 * and icons change at once. When the flag passed in is "fav", unliking also removes the row
 * through removeAt. Play and row taps go to the hosting context when it implements
 * GameClickListener.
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

public class FavouriteListAdapter extends RecyclerView.Adapter<FavouriteListAdapter.MyViewHolder>{
    private Context ctx;
    private List<GameCatRowModel> gameCatRowModelList;
    private LayoutInflater inflater;
    /**
     * Built once in the constructor and shared by every favourite request: addRemoveFav shows it
     * and its callbacks dismiss it.
     */
    private ProgressDialog mProgressBar;
    /**
     * Content type of the JSON request body that addRemoveFav sends.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    /**
     * flg selects list behaviour: only the exact value "fav" makes unliking remove the row from
     * this list.
     */
    private String responseMsg = "", flg = "";
    private SharedPrefrenceHelper sharedPrefrenceHelper;

    public FavouriteListAdapter(Context context, List<GameCatRowModel> responseContent, String flg) {
        this.sharedPrefrenceHelper = new SharedPrefrenceHelper(context);
        this.mProgressBar = ProgressBarUtils.showProgressDialog(context, "Please wait...");
        this.inflater = LayoutInflater.from(context);
        this.gameCatRowModelList = responseContent;
        this.ctx = context;
        this.flg = flg;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView gameNameTxtvw;
        LinearLayout mMainLayout;
        ImageView gameImgvw;
        TextView rtngTxtvw;
        ImageView unlikeImgvw;
        ImageView likeImgvw;
        ImageView playImgvw;
        RatingBar ratingBar;

        public MyViewHolder(View v) {
            super(v);
            gameImgvw = (ImageView) v.findViewById(R.id.game_imgvw);
            unlikeImgvw = (ImageView) v.findViewById(R.id.unlike_imgvw);
            likeImgvw = (ImageView) v.findViewById(R.id.like_imgvw);
            playImgvw = (ImageView) v.findViewById(R.id.play_imgvw);
            gameNameTxtvw = (TextView) v.findViewById(R.id.game_name_txtvw);
            rtngTxtvw = (TextView) v.findViewById(R.id.rating_txtvw);
            ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
            mMainLayout = (LinearLayout) v.findViewById(R.id.main_lyt);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.favourite_list_item_layout, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final GameCatRowModel gameCatModel = gameCatRowModelList.get(position);
        holder.gameNameTxtvw.setText(gameCatModel.getName());
        // getRating must hold a number as text. For example, "4.5" fills 4.5 stars and shows
        // "4.5/5". parseFloat throws on null or non-numeric text.
        holder.ratingBar.setRating(Float.parseFloat(gameCatModel.getRating()));
        holder.rtngTxtvw.setText(gameCatModel.getRating()+"/5");
        // Glide shows a half-size thumbnail first, and DiskCacheStrategy.ALL keeps both the source
        // and the resized image in the disk cache.
        Glide.with(ctx)
                .load(gameCatModel.getImgUrl())
                .thumbnail(0.5f)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.gameImgvw);

        // Only the exact string "1" counts as a favourite. Any other value, null included, shows
        // the unlike icon.
        if(TextUtils.equals("1", gameCatModel.getFav())){
            holder.likeImgvw.setVisibility(View.VISIBLE);
            holder.unlikeImgvw.setVisibility(View.GONE);
        }else {
            holder.likeImgvw.setVisibility(View.GONE);
            holder.unlikeImgvw.setVisibility(View.VISIBLE);
        }

        // Tapping the empty heart sends Action "1". The model and icons switch at once, without
        // waiting for the server's answer, so a rebind shows the new state.
        holder.unlikeImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRemoveFav("1", gameCatModel.getId());
                gameCatModel.setFav("1");
                holder.likeImgvw.setVisibility(View.VISIBLE);
                holder.unlikeImgvw.setVisibility(View.GONE);
            }
        });

        holder.likeImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRemoveFav("0", gameCatModel.getId());
                gameCatModel.setFav("0");
                holder.likeImgvw.setVisibility(View.GONE);
                holder.unlikeImgvw.setVisibility(View.VISIBLE);
                // In the favourites list an unliked game no longer belongs, so its row is taken
                // out using the position captured when this row was bound.
                if(TextUtils.equals("fav", flg)){
                    removeAt(position);
                }
            }
        });

        holder.playImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens unless the context implements GameClickListener. The game's URL,
                // id, orientation and name are passed on. A tap on the whole row does the same.
                if(ctx instanceof GameClickListener){
                    ((GameClickListener)ctx).onitemClick(gameCatModel.getUrl(), gameCatModel.getId(), gameCatModel.getOrientation(), gameCatModel.getName());
                }
            }
        });
        holder.mMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ctx instanceof GameClickListener){
                    ((GameClickListener)ctx).onitemClick(gameCatModel.getUrl(), gameCatModel.getId(), gameCatModel.getOrientation(), gameCatModel.getName());
                }
            }
        });
        setFadeAnimation(holder.itemView);
    }

    @Override
    public int getItemCount() {
        return gameCatRowModelList.size();
    }

    /**
     * Builds {Txn_ID, Content_ID, Action} as JSON, with Txn_ID read from the preferences key
     * "txnId" and Action "1" to add or "0" to remove. The call is enqueued, so the method returns
     * at once and the result arrives later on an OkHttp thread.
     */
    private void addRemoveFav(String action, String gameId){
        mProgressBar.show();
        OkHttpClient okHttpClient = new OkHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("Txn_ID", sharedPrefrenceHelper.getStr("txnId"));
            json.put("Content_ID", gameId);
            json.put("Action", action);
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressBar.dismiss();
        }
        RequestBody body = RequestBody.create(MEDIA_TYPE, json.toString());
        Request request = new Request.Builder()
                .url(Constants.ADD_REMOVE_FAVOURITE_URL)
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mProgressBar.dismiss();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body consumes it. The text is parsed only when the HTTP status is
                // successful.
                final String responseData = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        // The reply is expected as {"favourite": {"Status": ..., "Desc": ...}}. A
                        // missing object or key throws, and the outer catch prints the trace and
                        // dismisses the dialog.
                        JSONObject jsonObject = new JSONObject(responseData);
                        final JSONObject favouriteObject = jsonObject.getJSONObject("favourite");
                        final String responseMsg = favouriteObject.getString("Desc");
                        ((Activity)ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // Both branches show the server's Desc text. A "success"
                                    // status uses the activity context and any other status uses
                                    // the application context.
                                    if(TextUtils.equals("success", favouriteObject.getString("Status"))){
                                        mProgressBar.dismiss();
                                        Toast.makeText(ctx, responseMsg, Toast.LENGTH_SHORT).show();
                                    }else {
                                        mProgressBar.dismiss();
                                        Toast.makeText(ctx.getApplicationContext(), responseMsg, Toast.LENGTH_SHORT).show();
                                    }
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        mProgressBar.dismiss();
                    }
                } else {
                    mProgressBar.dismiss();
                    // Toasts must be shown on the UI thread, not the OkHttp callback thread
                    ((Activity)ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, "An error has occurred! Please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Deletes the item from the shared list, tells RecyclerView, then rebinds rows from that
     * position on so their click handlers capture their new positions. For example, removing index
     * 1 from five items leaves four, and the rows that were at 2 to 4 rebind as 1 to 3.
     */
    public void removeAt(int position) {
        gameCatRowModelList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, gameCatRowModelList.size());
    }

    /**
     * The same 500 ms fade-in, started on every bind.
     */
    public void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        view.startAnimation(anim);
    }

    /**
     * Returning the position gives each row its own view type. RecyclerView then reuses a holder
     * only for the same position, and onCreateViewHolder runs for each new position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
