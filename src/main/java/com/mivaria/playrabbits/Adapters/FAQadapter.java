/*
 * Shows a list of question-and-answer rows in a RecyclerView, with each answer inside an
 * ExpandableLayout that opens or closes when its question is tapped. The constructor keeps the
 * caller's list and reads from it directly. onCreateViewHolder inflates the row layout.
 * onBindViewHolder fills both texts, wires the tap to toggleExpansion and starts a fade-in. The
 * row count is read from the list on each call, so the caller has to notify the adapter after
 * changing that list.
 */
package com.mivaria.playrabbits.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.playrabbits.Comman.ExpandableLayout;
import com.mivaria.playrabbits.Models.FAQmodel;
import com.mivaria.playrabbits.R;

import java.util.List;

public class FAQadapter extends RecyclerView.Adapter<FAQadapter.MyViewHolder> {
    private Context ctx;
    private List<FAQmodel> faqhomeModelList;
    private LayoutInflater inflater;

    public FAQadapter(Context context, List<FAQmodel> responseContent) {
        this.inflater = LayoutInflater.from(context);
        this.faqhomeModelList = responseContent;
        this.ctx = context;
    }

    /**
     * Holds the views found once per inflated row, so binding doesn't repeat the findViewById
     * lookups.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        ExpandableLayout expandableLayout;
        LinearLayout qustnLayout;
        TextView qustnTxtvw;
        TextView answrTxtvw;

        public MyViewHolder(View v) {
            super(v);
            expandableLayout = (ExpandableLayout) v.findViewById(R.id.expandlayout);
            qustnLayout = (LinearLayout) v.findViewById(R.id.qustn_layout);
            qustnTxtvw = (TextView) v.findViewById(R.id.qustn_txtvw);
            answrTxtvw = (TextView) v.findViewById(R.id.answr_txtvw);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.faq_list_item_layout, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final FAQmodel qmodel = faqhomeModelList.get(position);
        holder.qustnTxtvw.setText(qmodel.getQustn());
        holder.answrTxtvw.setText(qmodel.getAnswer());

        // The listener is set again on each bind because a holder can be reused. It uses the
        // captured holder, so a tap toggles the row that holder is showing now.
        holder.qustnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.expandableLayout.toggleExpansion();
            }
        });

        setFadeAnimation(holder.itemView);
    }

    @Override
    public int getItemCount() {
        return faqhomeModelList.size();
    }

    /**
     * Fades the view from transparent to opaque over 500 ms. It runs on every bind, so rows also
     * fade in when scrolled back into view.
     */
    public void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        view.startAnimation(anim);
    }
}
