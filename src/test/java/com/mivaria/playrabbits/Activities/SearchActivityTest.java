/*
 * Robolectric tests for game search with a signed-in user: a query runs when the search icon is
 * tapped and fills the result list. Covered: toggling a result's favourite, playing while free
 * games remain and then being offered plans, a category handler returning results for one query
 * and none for the next, the server's no-match text, and an empty query.
 */
package com.mivaria.playrabbits.Activities;

import static com.mivaria.playrabbits.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;

import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Harness;
import com.mivaria.playrabbits.Payments.PaymentActivity;
import com.mivaria.playrabbits.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        Harness.signIn(Harness.newPhone());
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private void find(String query) {
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(query, false);
        // Search runs on the icon click, not on submit, since setQuery is called with submit
        // false.
        search.findViewById(R.id.search_gamelist_imgvw).performClick();
    }

    @Test
    public void queryListsTheMatchingGamesAndUnlikingKeepsTheRow() throws Exception {
        find("snake");
        RecyclerView results = search.findViewById(R.id.searchlist_recyclervw);
        Harness.idleUntil(() -> results.getChildCount() == 1);
        assertEquals("Snake Run", text(results.getChildAt(0), R.id.game_name_txtvw));

        // The unlike icon adds the game to favourites; the like icon removes it.
        results.getChildAt(0).findViewById(R.id.unlike_imgvw).performClick();
        Harness.idleUntil(() -> "Snake Run added to favourites.".equals(ShadowToast.getTextOfLatestToast()));
        // The row is rebound so it redraws with the updated favourite flag.
        Harness.rebind(results, results.getChildAt(0));
        assertEquals(View.VISIBLE, results.getChildAt(0).findViewById(R.id.like_imgvw).getVisibility());
        results.getChildAt(0).findViewById(R.id.like_imgvw).performClick();
        Harness.idleUntil(() -> "Snake Run removed from favourites.".equals(ShadowToast.getTextOfLatestToast()));
        // Removing a favourite keeps the game in the search results.
        assertEquals(1, results.getAdapter().getItemCount());
    }

    @Test
    public void tappedResultPlaysWhileFreeGamesLastThenOffersThePlan() throws Exception {
        find("jungle");
        RecyclerView results = search.findViewById(R.id.searchlist_recyclervw);
        Harness.idleUntil(() -> results.getChildCount() == 1);
        // Set after the results load so exactly one free play is left.
        SharedPrefrenceHelper.setStr("freeGames", "1");

        results.getChildAt(0).findViewById(R.id.play_imgvw).performClick();
        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals(GameWebViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("501", play.getStringExtra("game_id"));
        // Playing uses up a free game: "1" becomes "0".
        assertEquals("0", SharedPrefrenceHelper.getStr("freeGames"));

        results.getChildAt(0).findViewById(R.id.play_imgvw).performClick();
        // With none left, a second tap opens the plan dialog instead of the game.
        Harness.idleUntil(() -> Harness.dialogWith(R.id.pay_continue_btn) != null);
        RecyclerView plans = Harness.dialogWith(R.id.pay_continue_btn).findViewById(R.id.plan_recyclerview);
        // Choosing the second plan sends plan_id "2" to payment.
        plans.getChildAt(1).performClick();
        Harness.dialogWith(R.id.pay_continue_btn).findViewById(R.id.pay_continue_btn).performClick();
        Intent pay = shadowOf(search).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("2", pay.getStringExtra("plan_id"));
    }

    @After
    public void tearDown() {
        // Removes any category handler a test installed so it cannot affect later tests.
        Harness.stopCategories();
    }

    @Test
    public void searchWithNoGamesAfterResultsHidesThemAndSaysSo() throws Exception {
        // Answers requests mentioning snake with one game and everything else with an empty list.
        Harness.serveCategories(request -> request.contains("snake") ? "{\"Gamedata\":[{\"id\":\"1\",\"name\":\"Snake Run\","
                + "\"category\":\"c\",\"fav\":\"0\",\"imageurl\":\"\",\"url\":\"\",\"rating\":\"4\",\"ori\":\"P\"}]}" : "{\"Gamedata\":[]}");
        find("snake");
        RecyclerView results = search.findViewById(R.id.searchlist_recyclervw);
        Harness.idleUntil(() -> results.getChildCount() == 1);

        find("chess");
        Harness.idleUntil(() -> search.findViewById(R.id.no_game_txtvw).getVisibility() == View.VISIBLE);
        assertEquals("No game found.", text(search.getWindow().getDecorView(), R.id.no_game_txtvw));
        // An empty result after a filled one must hide the old list, not leave it showing.
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void queryWithNoMatchShowsTheServerText() throws Exception {
        find("chess");
        Harness.idleUntil(() -> search.findViewById(R.id.no_game_txtvw).getVisibility() == View.VISIBLE);

        // Here the text comes from the server and quotes the query.
        assertEquals("No game found for \"chess\".", text(search.getWindow().getDecorView(), R.id.no_game_txtvw));
    }

    @Test
    public void emptyQueryIsAskedFor() {
        find("");

        // Caught before any request, so the toast is there without idling.
        assertEquals("Please enter search content.", ShadowToast.getTextOfLatestToast());
    }
}
