/*
 * Lists menu categories, setting each row's single TextView to the category name of the
 * MenuCatModel at the same index. Rows are inflated from menu_cat_list_item_layout, and binding
 * sets only that text, so no listener or animation is attached to a row here.
 */
package com.mivaria.playrabbits.Adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Models.MenuCatModel;
import com.mivaria.playrabbits.R;

import java.util.List;

import okhttp3.MediaType;

public class MenuPopupCatAdapter extends RecyclerView.Adapter<MenuPopupCatAdapter.MyViewHolder> {
    private LayoutInflater inflater;
    private Context ctx;
    private List<MenuCatModel> menuCatModelList;
    private SharedPrefrenceHelper sharedPrefrenceHelper;
    private ProgressDialog mProgressBar;
    private String responseMsg = "", flg;
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");

    /**
     * Only the inflater, the list and the context are set. The list is held by reference, so
     * changes to it appear after a notify call.
     */
    public MenuPopupCatAdapter(Context ctx, List<MenuCatModel> menuCatModelList) {
        inflater = LayoutInflater.from(ctx);
        this.menuCatModelList = menuCatModelList;
        this.ctx = ctx;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.menu_cat_list_item_layout, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Binds only the category name; every other view on the row keeps what the layout gives
        // it.
        final MenuCatModel menuCatModel = menuCatModelList.get(position);
        holder.menuCatNameTxtvw.setText(menuCatModel.getCatName());

    }

    @Override
    public int getItemCount() {
        return menuCatModelList.size();
    }

    /**
     * Fades a view from fully transparent to fully opaque over 500 ms.
     */
    public void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        view.startAnimation(anim);
    }

    /**
     * Each position is its own view type, so holders are pooled per position and never shared
     * between rows.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Holds the row's one TextView, looked up once when the row is inflated.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView menuCatNameTxtvw;

        public MyViewHolder(View itemView) {
            super(itemView);
            menuCatNameTxtvw = (TextView) itemView.findViewById(R.id.menu_cat_nametxvw);
        }
    }
}
