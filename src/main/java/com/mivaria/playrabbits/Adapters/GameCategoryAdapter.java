/*
 * Shows one row per game category, each with a title, a "see all" area and a horizontal
 * RecyclerView of that category's games. Binding a category builds a new GameCategoryRowAdapter
 * for its game list and attaches it to the row's inner list. Game taps and favourite changes are
 * therefore handled by that inner adapter. "See all" taps go to the RecyclerViewClickListener
 * given to the constructor, together with the category position.
 */
package com.mivaria.playrabbits.Adapters;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.playrabbits.Models.GameCatModel;
import com.mivaria.playrabbits.Models.GameCatRowModel;
import com.mivaria.playrabbits.R;

import java.util.ArrayList;
import java.util.List;

public class GameCategoryAdapter extends RecyclerView.Adapter<GameCategoryAdapter.MyViewHolder> {
    // Variables
    private RecyclerViewClickListener itemListener;

    // Adapters
    private GameCategoryRowAdapter gameCategoryRowAdapter;

    // Objects
    private Context context;
    private LayoutInflater inflater;
    private List<GameCatModel> catModelList;
    /**
     * Replaced by the bound category's games on every bind, so it holds the list of whichever row
     * was bound last.
     */
    private List<GameCatRowModel> catRowModelList = new ArrayList<>();

    class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout seeAllLayout;
        private RecyclerView recyclerView;
        private TextView catTxtvw;

        public MyViewHolder(View view) {
            super(view);
            recyclerView = (RecyclerView)view.findViewById(R.id.game_category_recyclervw);
            catTxtvw = (TextView)view.findViewById(R.id.cat_txtvw);
            seeAllLayout = (LinearLayout)view.findViewById(R.id.seeall_layout);
        }
    }

    public GameCategoryAdapter(Context context, List<GameCatModel> responseContent, RecyclerViewClickListener itemListener) {
        this.inflater = LayoutInflater.from(context);
        this.catModelList = responseContent;
        this.context = context;
        this.itemListener = itemListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.game_category_items_layout, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final GameCatModel catModel = catModelList.get(position);
        holder.catTxtvw.setText(catModel.getCatName());
        // A fresh layout manager and adapter are set on each bind, so the inner list shows this
        // category's games even when the holder was used before. Each new row adapter also sets up
        // its own progress dialog and preferences helper.
        catRowModelList = catModel.getGameCatRowModelList();
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        gameCategoryRowAdapter = new GameCategoryRowAdapter(context, catRowModelList);
        holder.recyclerView.setAdapter(gameCategoryRowAdapter);
        gameCategoryRowAdapter.notifyDataSetChanged();

        setFadeAnimation(holder.itemView);
        holder.seeAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called without a null check, so the constructor needs a non-null
                // one. The position passed is the value captured when this row was bound.
                itemListener.seeAllClicked(view, position);
            }
        });
    }

    /**
     * Receives the tapped view and the category's position when "see all" is pressed.
     */
    public interface RecyclerViewClickListener {
        void seeAllClicked(View v, int position);
    }

    @Override
    public int getItemCount() {
        return catModelList.size();
    }

    public void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        view.startAnimation(anim);
    }

    /**
     * Reads the default display's size through the WindowManager from the adapter's context and
     * returns its width in pixels.
     */
    public int getScreenWidth() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Returning the position gives every category row its own view type, so a holder is reused
     * only for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
