/*
 * Shows the games of one category, handed over in the starting intent, as a two-column vertical
 * staggered grid under the category name. onCreate reads the list from the "GAME_LIST" entry of
 * the "GAME_BUNDLE" bundle and the title from "CAT_NAME", then sets up SeeAllAdapter over that
 * list. A connectivity receiver registered in onCreate is unregistered in onDestroy.
 */
package com.mivaria.playrabbits.Activities;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaria.playrabbits.Adapters.SeeAllAdapter;
import com.mivaria.playrabbits.Comman.ItemOffsetDecoration;
import com.mivaria.playrabbits.Comman.NetworkChangeReceiver;
import com.mivaria.playrabbits.Models.GameCatRowModel;
import com.mivaria.playrabbits.R;

import java.util.ArrayList;
import java.util.List;

public class SeeAllGameActivity extends AppCompatActivity {

    private ImageView mBackImgvw;
    private TextView mGameCatTxtvw;
    private RecyclerView mSeeallRecyclerView;
    private SeeAllAdapter seeAllAdapter;
    /**
     * Comes entirely from the starting intent; this screen loads nothing over the network.
     */
    private List<GameCatRowModel> catRowModelList;
    private NetworkChangeReceiver networkChangeReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_all_game);
        getSupportActionBar().hide();
        netAvailability();
        // The starting intent must carry GAME_BUNDLE holding a serialized ArrayList of
        // GameCatRowModel under GAME_LIST; without the bundle, getBundleExtra returns null and the
        // next line throws.
        Bundle bundle = getIntent().getBundleExtra("GAME_BUNDLE");
        catRowModelList = (ArrayList<GameCatRowModel>) bundle.getSerializable("GAME_LIST");
        mSeeallRecyclerView = (RecyclerView) findViewById(R.id.seeall_recycler);
        mGameCatTxtvw = (TextView) findViewById(R.id.game_cat_txtvw);
        mBackImgvw = (ImageView) findViewById(R.id.back_imgvw);
        // A missing CAT_NAME gives null, which TextView shows as an empty title.
        mGameCatTxtvw.setText(getIntent().getStringExtra("CAT_NAME"));
        // The first argument sets two columns; cells of different heights pack upward within each
        // column.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mSeeallRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        // Spacing around each grid cell comes from the grid_dimnsn_offset dimension resource.
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this, R.dimen.grid_dimnsn_offset);
        mSeeallRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mSeeallRecyclerView.addItemDecoration(itemDecoration);

        mSeeallRecyclerView.setHasFixedSize(true);

        seeAllAdapter = new SeeAllAdapter(this, catRowModelList);
        mSeeallRecyclerView.setAdapter(seeAllAdapter);
        seeAllAdapter.notifyDataSetChanged();

        mBackImgvw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Called right after finish so leaving uses the same slide animations as the
                // search screen.
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });
    }

    /**
     * Registers NetworkChangeReceiver for CONNECTIVITY_ACTION; priority 100 only orders it among
     * receivers of ordered broadcasts.
     */
    private void netAvailability() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(100);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkChangeReceiver != null) {
            // Pairs with the single registration in onCreate.
            unregisterReceiver(networkChangeReceiver);
        }
    }
}
