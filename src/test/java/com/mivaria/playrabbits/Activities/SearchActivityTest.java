package com.mivaria.playrabbits.Activities;

import static com.mivaria.playrabbits.Harness.text;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;

import com.mivaria.playrabbits.Harness;
import com.mivaria.playrabbits.R;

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
        search.findViewById(R.id.search_gamelist_imgvw).performClick();
    }

    @Test
    public void queryListsTheMatchingGamesAndUnlikingKeepsTheRow() throws Exception {
        find("snake");
        RecyclerView results = search.findViewById(R.id.searchlist_recyclervw);
        Harness.idleUntil(() -> results.getChildCount() == 1);
        assertEquals("Snake Run", text(results.getChildAt(0), R.id.game_name_txtvw));

        results.getChildAt(0).findViewById(R.id.unlike_imgvw).performClick();
        Harness.idleUntil(() -> "Snake Run added to favourites.".equals(ShadowToast.getTextOfLatestToast()));
        results.getChildAt(0).findViewById(R.id.like_imgvw).performClick();
        Harness.idleUntil(() -> "Snake Run removed from favourites.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, results.getAdapter().getItemCount());
    }

    @Test
    public void queryWithNoMatchShowsTheServerText() throws Exception {
        find("chess");
        Harness.idleUntil(() -> search.findViewById(R.id.no_game_txtvw).getVisibility() == View.VISIBLE);

        assertEquals("No game found for \"chess\".", text(search.getWindow().getDecorView(), R.id.no_game_txtvw));
    }

    @Test
    public void emptyQueryIsAskedFor() {
        find("");

        assertEquals("Please enter search content.", ShadowToast.getTextOfLatestToast());
    }
}
