/*
 * Signs in a fresh number and records two plays on the backend through "gameplay" posts. It then
 * opens MainActivity and switches to the account tab. The test checks the subscription text and
 * the recently played list. Its see-all link starts SeeAllGameActivity with the list in a bundle,
 * and the unsubscribe button starts UnsubscribeActivity.
 */
package com.mivaria.playrabbits.Fragments;

import static com.mivaria.playrabbits.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivaria.playrabbits.Activities.SeeAllGameActivity;
import com.mivaria.playrabbits.Activities.UnsubscribeActivity;
import com.mivaria.playrabbits.Harness;
import com.mivaria.playrabbits.MainActivity;
import com.mivaria.playrabbits.Models.GameCatRowModel;
import com.mivaria.playrabbits.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserAccountFragmentTest {

    @Test
    public void accountShowsTheSubscriptionAndRecentGamesWithSeeAllAndUnsubscribe() throws Exception {
        String txnId = Harness.signIn(Harness.newPhone());
        // Two plays for this session, so the recent list has exactly two entries and see-all has
        // two items.
        Harness.post("gameplay", "{\"Txn_ID\":\"" + txnId + "\",\"Content_ID\":\"101\"}");
        Harness.post("gameplay", "{\"Txn_ID\":\"" + txnId + "\",\"Content_ID\":\"402\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_user);
        // The account data comes back asynchronously, so the wait needs both the list's presence
        // and its two bound children.
        Harness.idleUntil(() -> main.findViewById(R.id.game_category_recyclervw) != null
                && ((RecyclerView) main.findViewById(R.id.game_category_recyclervw)).getChildCount() == 2);
        View account = main.getWindow().getDecorView();
        RecyclerView recent = main.findViewById(R.id.game_category_recyclervw);

        // A newly signed-in number has no subscription, so both date fields show "-".
        assertEquals("No active subscription", text(account, R.id.sbs_details_tctvw));
        assertEquals("-", text(account, R.id.subs_date_txtvw));
        assertEquals("-", text(account, R.id.renw_date_txtvw));
        assertEquals("Block Fit", text(recent.getChildAt(0), R.id.game_name_txtvw));
        assertEquals("Sky Raider", text(recent.getChildAt(1), R.id.game_name_txtvw));

        main.findViewById(R.id.seeall_layout).performClick();
        // getNextStartedActivity consumes this intent, so the later call reads the unsubscribe
        // start rather than this one.
        Intent seeAll = shadowOf(main).getNextStartedActivity();
        assertEquals(SeeAllGameActivity.class.getName(), seeAll.getComponent().getClassName());
        assertEquals("RECENTLY PLAYED GAME", seeAll.getStringExtra("CAT_NAME"));
        // Built from the exact intent so the test checks that the passed list and title actually
        // render.
        SeeAllGameActivity grid = Robolectric.buildActivity(SeeAllGameActivity.class, seeAll).setup().get();
        assertEquals("RECENTLY PLAYED GAME", text(grid.getWindow().getDecorView(), R.id.game_cat_txtvw));
        @SuppressWarnings("unchecked")
        List<GameCatRowModel> games = (List<GameCatRowModel>) seeAll.getBundleExtra("GAME_BUNDLE").getSerializable("GAME_LIST");
        assertEquals(2, ((RecyclerView) grid.findViewById(R.id.seeall_recycler)).getAdapter().getItemCount());
        assertEquals("Block Fit", games.get(0).getName());

        main.findViewById(R.id.unsubscribe_btn).performClick();
        assertEquals(UnsubscribeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
