/*
 * Checks how the home list builds its category rows from a reply in which one category is empty.
 * setUp signs in and has Harness.serveCategories answer ROWS only to a request with Category_ID
 * "0", and "[]" to any other. The first test checks row order, the first game and game count of
 * each row, and the see-all arguments. The second holds the reply until the user has moved to the
 * account tab, then releases it. tearDown restores the category URL after every test.
 */
package com.mivaria.playrabbits.Fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivaria.playrabbits.Harness;
import com.mivaria.playrabbits.MainActivity;
import com.mivaria.playrabbits.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.util.concurrent.CountDownLatch;

/** The row rules, against a category server whose reply has an empty category. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Six categories: Logic is empty, Action has two games and each of the rest has one.
     */
    private static final String ROWS = "{\"MostPopular\":[" + game("m1", "Top One") + "],"
            + "\"Action\":[" + game("a1", "Act One") + "," + game("a2", "Act Two") + "],"
            + "\"Arcade\":[" + game("b1", "Arc One") + "],\"Logic\":[],"
            + "\"Puzzle\":[" + game("p1", "Puz One") + "],\"Adventure\":[" + game("d1", "Adv One") + "]}";

    /**
     * Game JSON with the given id and name; every other field is fixed, and empty image and url
     * strings keep the rows free of loads.
     */
    private static String game(String id, String name) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"category\":\"c\",\"fav\":\"0\",\"imageurl\":\"\","
                + "\"url\":\"\",\"rating\":\"4\",\"ori\":\"P\"}";
    }

    @Before
    public void setUp() throws Exception {
        Harness.signIn(Harness.newPhone());
        Harness.serveCategories(request -> request.contains("\"Category_ID\":\"0\"") ? ROWS : "[]");
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so later tests reach the backend's category endpoint again.
        Harness.stopCategories();
    }

    @Test
    public void eachNonEmptyCategoryKeepsItsOwnRowAndSeeAllSendsItsId() throws Exception {
        MainActivity main = openHome();
        RecyclerView rows = main.findViewById(R.id.geam_cat_recycler);

        String[] names = {"MostPopular", "Action", "Arcade", "Puzzle", "Adventure"};
        String[] firstGames = {"Top One", "Act One", "Arc One", "Puz One", "Adv One"};
        // Five rows, not six: the empty Logic category gets no row, and the others keep the
        // reply's order.
        assertEquals(names.length, rows.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            View row = rows.getChildAt(i);
            assertEquals(names[i], Harness.text(row, R.id.cat_txtvw));
            RecyclerView games = row.findViewById(R.id.game_category_recyclervw);
            assertEquals(firstGames[i], Harness.text(games.getChildAt(0), R.id.game_name_txtvw));
            // Action, at index 1, is the only row with two games.
            assertEquals(i == 1 ? 2 : 1, games.getAdapter().getItemCount());
        }

        rows.getChildAt(0).findViewById(R.id.seeall_layout).performClick();
        ShadowLooper.idleMainLooper();
        // The see-all fragment placed in fragment_container carries the row's category id and name
        // in its arguments.
        assertEquals("6", seeAll(main).getString("cat_id"));
        assertEquals("MostPopular", seeAll(main).getString("cat_name"));

        // A fresh activity is opened because the first one now shows the see-all fragment in place
        // of the rows.
        main = openHome();
        ((RecyclerView) main.findViewById(R.id.geam_cat_recycler)).getChildAt(3).findViewById(R.id.seeall_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("4", seeAll(main).getString("cat_id"));
        assertEquals("Puzzle", seeAll(main).getString("cat_name"));
    }

    @Test
    public void rowsThatArriveAfterTheUserLeftHomeAreDropped() throws Exception {
        // The latch blocks the server's handler thread, holding the home reply until the tab
        // switch has been made.
        CountDownLatch rowsHeld = new CountDownLatch(1);
        // Replaces the server from setUp with this one, which holds its reply.
        Harness.stopCategories();
        Harness.serveCategories(request -> {
            if (!request.contains("\"Category_ID\":\"0\"")) {
                return "[]";
            }
            try {
                rowsHeld.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return ROWS;
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_user);
        // The queue size is recorded before release; after countDown the loop polls up to 500
        // times 20 ms, about 10 seconds, until the size changes, that is, until the reply thread
        // has posted its result.
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        int queued = queue.internalGetSize();
        rowsHeld.countDown();
        for (int i = 0; i < 500 && queue.internalGetSize() == queued; i++) {
            Thread.sleep(20);
        }
        // Idling then runs that late post; the test passes when the account view shows its
        // unsubscribe button despite the dropped rows.
        Harness.idleUntil(() -> main.findViewById(R.id.unsubscribe_btn) != null);
    }

    /**
     * Builds MainActivity with an empty intent and waits until the category list has bound at
     * least one row.
     */
    private static MainActivity openHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        Harness.idleUntil(() -> ((RecyclerView) main.findViewById(R.id.geam_cat_recycler)).getChildCount() > 0);
        return main;
    }

    /**
     * Arguments of whichever fragment currently occupies fragment_container.
     */
    private static Bundle seeAll(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments();
    }
}
