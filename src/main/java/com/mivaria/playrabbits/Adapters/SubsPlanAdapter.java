/*
 * Lists subscription plans, each with a duration, a price line and a radio button, and tracks one
 * selection by position. A tap stores that row's position and rebinds every row, so
 * onBindViewHolder checks only the button whose position matches. Until a tap, position 0 counts
 * as selected. getSelectedPlanId reads the same clamped position, so the id it returns matches the
 * checked row.
 */
package com.mivaria.playrabbits.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivaria.playrabbits.Models.PlanInfoModel;
import com.mivaria.playrabbits.R;

import java.util.List;

/**
 * Shows subscription plans as a duration plus an amount; tapping a plan picks it.
 */
public class SubsPlanAdapter extends RecyclerView.Adapter<SubsPlanAdapter.MyViewHolder> {

    private RadioButton lastCheckedRB = null;
    private LayoutInflater inflater;
    private Context ctx;
    private List<PlanInfoModel> planInfoModelList;
    /**
     * -1 means no plan has been tapped. Both readers clamp it with Math.max(…, 0), so plan 0
     * stands selected until a tap.
     */
    private int lastSelectedPosition = -1;

    public SubsPlanAdapter(Context ctx, List<PlanInfoModel> planInfoModelList) {
        inflater = LayoutInflater.from(ctx);
        this.planInfoModelList = planInfoModelList;
        this.ctx = ctx;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.plan_cat_layout, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        PlanInfoModel planInfoModel = planInfoModelList.get(position);
        holder.planDurationTxtvw.setText(planInfoModel.getPlanDuration());
        // The price line is the rupee-symbol string resource, a space, the amount and " - ". An
        // amount of "99" renders as the symbol followed by " 99 - ".
        holder.planAmountTxtvw.setText(ctx.getString(R.string.rupee_simble) + " " + planInfoModel.getPlanAmount() + " - ");
        // Until a plan is picked the first one is checked.
        holder.cbSelect.setChecked(position == Math.max(lastSelectedPosition, 0));
        holder.planLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than captured at bind, so it is still
                // right if rows have moved. If the holder has no position, -1 comes back and the
                // selection falls back to plan 0. notifyDataSetChanged then rebinds all rows,
                // which clears the old check and sets the new one.
                lastSelectedPosition = holder.getAdapterPosition();
                notifyDataSetChanged();
            }
        });
        // Fades the row in over 500 ms on every bind, including the full rebind after each tap.
        setFadeAnimation(holder.itemView);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView planDurationTxtvw;
        TextView planAmountTxtvw;
        LinearLayout planLayout;
        public RadioButton cbSelect;

        public MyViewHolder(View itemView) {
            super(itemView);
            planDurationTxtvw = (TextView) itemView.findViewById(R.id.plan_duration_txtvw);
            planAmountTxtvw = (TextView) itemView.findViewById(R.id.plan_amount_txtvw);

            planLayout = (LinearLayout) itemView.findViewById(R.id.plan_layout);
            cbSelect = (RadioButton) itemView.findViewById(R.id.plan_select_rb);
        }
    }

    public void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        view.startAnimation(anim);
    }

    @Override
    public int getItemCount() {
        return planInfoModelList.size();
    }

    /**
     * The id of the picked plan, or of the first plan when none has been picked.
     */
    public String getSelectedPlanId() {
        // The list must not be empty, or get(0) throws IndexOutOfBoundsException. After a tap on
        // the third row it returns planInfoModelList.get(2).getPlanId().
        return planInfoModelList.get(Math.max(lastSelectedPosition, 0)).getPlanId();
    }

    private static RecyclerViewClickListener itemListener;


    public interface RecyclerViewClickListener {
        public void seeAllClicked(View v, int position);
    }
}
