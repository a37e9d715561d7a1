/*
 * Drives MainActivity under Robolectric through its home rows, banner carousel, see-all grids,
 * favourites tab, settings popup, exit dialog, device report and connectivity toast. Each test
 * checks what is shown against what the server answers. Every test starts in setUp by signing in a
 * fresh phone and keeping the Txn_ID, which the device tests use to read back what the server
 * stored for the session. Activities are built through open, lists are found with list, and grid
 * and reloaded wait for an adapter before item counts are read. tearDown calls
 * Harness.stopCategories after every test, including the one that calls Harness.serveCategories.
 */
package com.mivaria.playrabbits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivaria.playrabbits.Harness.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.PopupWindow;

import com.mivaria.playrabbits.Activities.AboutUsActivity;
import com.mivaria.playrabbits.Activities.FAQactivity;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Fragments.SeeAllFragment;
import com.mivaria.playrabbits.Fragments.UserAccountFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Session id from signIn; the device tests pass it to Harness.backend().device to read the
     * details stored for this session.
     */
    private String txnId;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's activities are built only after signIn has
        // returned the Txn_ID kept in txnId.
        txnId = Harness.signIn(Harness.newPhone());
    }

    @After
    public void tearDown() {
        Harness.stopCategories();
    }

    /** Creates the shown fragment's view again, as coming back to it does, and waits for its list. */
    private static RecyclerView reloaded(MainActivity main, int listId) throws Exception {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Detach followed by attach on the same instance destroys and rebuilds the fragment's view
        // while the fragment object stays, as coming back to a tab does; commitNow runs each step
        // before the next line.
        main.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
        // The list is looked up again inside the condition because the rebuilt view holds a new
        // RecyclerView; a reference taken before the detach would still point at the old one.
        Harness.idleUntil(() -> list(main.getWindow().getDecorView(), listId).getAdapter() != null);
        return list(main.getWindow().getDecorView(), listId);
    }

    static MainActivity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are attached before the wait below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The condition holds when the home category list is absent, as for intents that open a
        // grid or the favourites tab, or once it has at least one row, so tests on the home screen
        // start with rows present.
        Harness.idleUntil(() -> main.findViewById(R.id.geam_cat_recycler) == null
                || ((RecyclerView) main.findViewById(R.id.geam_cat_recycler)).getChildCount() > 0);
        return main;
    }

    /**
     * The generic findViewById casts to RecyclerView here: a view of another type throws
     * ClassCastException, and an id that is not found gives null.
     */
    static RecyclerView list(View parent, int id) {
        return parent.findViewById(id);
    }

    private static RecyclerView grid(MainActivity main) throws Exception {
        // Both the see-all list and its adapter must exist before the grid is returned, since the
        // test reads getAdapter() on it straight away.
        Harness.idleUntil(() -> main.findViewById(R.id.seeall_recycler) != null
                && list(main.getWindow().getDecorView(), R.id.seeall_recycler).getAdapter() != null);
        return list(main.getWindow().getDecorView(), R.id.seeall_recycler);
    }

    @Test
    public void homeShowsTheBannerCarouselAndOneRowACategory() throws Exception {
        MainActivity main = open(new Intent());
        RecyclerView rows = list(main.getWindow().getDecorView(), R.id.geam_cat_recycler);
        Harness.idleUntil(() -> list(main.getWindow().getDecorView(), R.id.game_recycler).getAdapter() != null);

        // Six rows, one per category; row 0's title is MostPopular with no space, unlike the "Most
        // Popular" name that categoryFlagOpensThatCategorysGrid passes as cat_name.
        assertEquals(6, rows.getAdapter().getItemCount());
        assertEquals("MostPopular", text(rows.getChildAt(0), R.id.cat_txtvw));
        assertEquals("Sky Raider", text(list(rows.getChildAt(1), R.id.game_category_recyclervw).getChildAt(0), R.id.game_name_txtvw));
        // The banner carousel is a separate list from the rows and holds 4 games.
        assertEquals(4, list(main.getWindow().getDecorView(), R.id.game_recycler).getAdapter().getItemCount());

        // One tap on the right arrow must be enough to make the left arrow visible.
        main.findViewById(R.id.right_arrow).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.left_arrow).getVisibility());

        RecyclerView banners = list(main.getWindow().getDecorView(), R.id.game_recycler);
        banners.getChildAt(0).findViewById(R.id.unlike_imgvw).performClick();
        // The holder is bound again so the assertion sees the heart state after the click rather
        // than the state from the first bind.
        Harness.rebind(banners, banners.getChildAt(0));
        assertEquals(View.VISIBLE, banners.getChildAt(0).findViewById(R.id.like_imgvw).getVisibility());
        // The test ends only after some toast has appeared.
        Harness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void seeAllOnARowShowsThatCategorysGrid() throws Exception {
        MainActivity main = open(new Intent());
        RecyclerView rows = list(main.getWindow().getDecorView(), R.id.geam_cat_recycler);
        // Row 2's see-all link must open that row's own category, Arcade, with 3 games.
        rows.getChildAt(2).findViewById(R.id.seeall_layout).performClick();

        RecyclerView grid = grid(main);
        assertEquals("Arcade", text(main.getWindow().getDecorView(), R.id.game_cat_txtvw));
        assertEquals(3, grid.getAdapter().getItemCount());

        Harness.idleUntil(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.unlike_imgvw).performClick();
        Harness.rebind(grid, grid.getChildAt(0));
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.like_imgvw).getVisibility());
        Harness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // After the grid's view is rebuilt it must still hold 3 items, the same count as before
        // the like.
        assertEquals(3, reloaded(main, R.id.seeall_recycler).getAdapter().getItemCount());
    }

    @Test
    public void categoryFlagOpensThatCategorysGrid() throws Exception {
        // With flag "cat" the activity opens the grid for cat_id straight away; the header shows
        // cat_name exactly as passed, and category 6 gives 4 games.
        MainActivity main = open(new Intent().putExtra("flag", "cat").putExtra("cat_id", "6").putExtra("cat_name", "Most Popular"));

        RecyclerView grid = grid(main);
        assertEquals("Most Popular", text(main.getWindow().getDecorView(), R.id.game_cat_txtvw));
        assertEquals(4, grid.getAdapter().getItemCount());
    }

    @Test
    public void heartAddsAFavouriteWhichTheFavouriteTabListsAndUnlikes() throws Exception {
        MainActivity main = open(new Intent());
        RecyclerView rows = list(main.getWindow().getDecorView(), R.id.geam_cat_recycler);
        // The second game in row 1, Ninja Dash; the toast checked below carries the server's reply
        // text for that game.
        View game = list(rows.getChildAt(1), R.id.game_category_recyclervw).getChildAt(1);
        game.findViewById(R.id.unlike_imgvw).performClick();
        Harness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ninja Dash added to favourites.", ShadowToast.getTextOfLatestToast());
        Harness.rebind(list(rows.getChildAt(1), R.id.game_category_recyclervw), game);
        assertEquals(View.VISIBLE, game.findViewById(R.id.like_imgvw).getVisibility());

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_fab);
        Harness.idleUntil(() -> main.findViewById(R.id.favourite_recyclervw) != null
                && list(main.getWindow().getDecorView(), R.id.favourite_recyclervw).getChildCount() == 1);
        // After the favourites view is rebuilt the adapter must hold exactly one item, and the
        // rebuilt list is waited on again before its row is read.
        assertEquals(1, reloaded(main, R.id.favourite_recyclervw).getAdapter().getItemCount());
        Harness.idleUntil(() -> list(main.getWindow().getDecorView(), R.id.favourite_recyclervw).getChildCount() == 1);
        RecyclerView favourites = list(main.getWindow().getDecorView(), R.id.favourite_recyclervw);
        assertEquals("Ninja Dash", text(favourites.getChildAt(0), R.id.game_name_txtvw));

        // Tapping the filled heart on the favourites tab unlikes the game; once the removal toast
        // shows, the item must be gone from the adapter.
        favourites.getChildAt(0).findViewById(R.id.like_imgvw).performClick();
        Harness.idleUntil(() -> "Ninja Dash removed from favourites.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, favourites.getAdapter().getItemCount());
    }

    @Test
    public void favouriteTabShowsTheServerMessageWhenThereAreNone() throws Exception {
        // A fresh user has no favourites, so with flag "fav" the tab must show the server's
        // no-favourites message.
        MainActivity main = open(new Intent().putExtra("flag", "fav"));
        Harness.idleUntil(() -> main.findViewById(R.id.no_game_txtvw).getVisibility() == View.VISIBLE);

        assertEquals("No Favourite Game found.", text(main.getWindow().getDecorView(), R.id.no_game_txtvw));
    }

    @Test
    public void favouriteTabSaysSoForAnEmptyGameList() throws Exception {
        // Category requests now get an empty Gamedata array, so the tab must fall back to the same
        // message and the latest dialog must not be showing.
        Harness.serveCategories(request -> "{\"Gamedata\":[]}");
        MainActivity main = open(new Intent().putExtra("flag", "fav"));
        Harness.idleUntil(() -> main.findViewById(R.id.no_game_txtvw).getVisibility() == View.VISIBLE);

        assertEquals("No Favourite Game found.", text(main.getWindow().getDecorView(), R.id.no_game_txtvw));
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsPopupOpensEachEntry() throws Exception {
        MainActivity main = open(new Intent());
        PopupWindow popup = popup(main);
        View content = popup.getContentView();
        // The categories entry toggles: the first tap shows the six-category menu and turns the
        // sign to "-", the second turns it back to "+".
        content.findViewById(R.id.cat_menu_layout_click).performClick();
        assertEquals("-", text(content, R.id.plust_txtvw));
        assertEquals(View.VISIBLE, content.findViewById(R.id.menu_recycler_layout).getVisibility());
        assertEquals(6, list(content, R.id.menu_catlist_recyclervw).getAdapter().getItemCount());
        content.findViewById(R.id.cat_menu_layout_click).performClick();
        assertEquals("+", text(content, R.id.plust_txtvw));

        // Each entry is tapped on a popup freshly opened by popup(main).
        popup(main).getContentView().findViewById(R.id.about_menu_layout).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only what
        // the next tap started.
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("2", about.getStringExtra("tag"));

        popup(main).getContentView().findViewById(R.id.faq_menu_layout).performClick();
        assertEquals(FAQactivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        popup(main).getContentView().findViewById(R.id.share_menu_layout).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser carries the send intent in EXTRA_INTENT; its text must contain the
        // app's package id.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.mivaria.playrabbits"));

        popup(main).getContentView().findViewById(R.id.profile_menu_layout).performClick();
        // Idling the main looper runs posted work, such as a fragment commit that is not
        // immediate, before the fragment is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UserAccountFragment);
    }

    @Test
    public void pickedPopupCategoryOpensItsGrid() throws Exception {
        MainActivity main = open(new Intent());
        View content = popup(main).getContentView();
        content.findViewById(R.id.cat_menu_layout_click).performClick();
        RecyclerView menu = list(content, R.id.menu_catlist_recyclervw);
        // Measuring at 400 px wide and laying out gives the menu rows bounds before Harness.tap is
        // given the third row, Logic.
        content.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        content.layout(0, 0, 400, content.getMeasuredHeight());
        View logic = menu.getChildAt(2);
        Harness.tap(menu, logic);

        RecyclerView grid = grid(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SeeAllFragment);
        assertEquals("Logic", text(main.getWindow().getDecorView(), R.id.game_cat_txtvw));
        // The Logic category has 2 games.
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    private static PopupWindow popup(MainActivity main) {
        // Each call taps the settings icon and returns the application's latest popup window, so
        // every call opens a new popup.
        main.findViewById(R.id.setting_menu_imgvw).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void backAsksBeforeExitingAndExitsOnOk() throws Exception {
        MainActivity main = open(new Intent());
        main.onBackPressed();
        // Cancel must close the exit dialog, leaving no dialog with cancel_btn, and keep the
        // activity running.
        Harness.dialogWith(R.id.cancel_btn).findViewById(R.id.cancel_btn).performClick();
        assertNull(Harness.dialogWith(R.id.cancel_btn));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        Dialog exit = Harness.dialogWith(R.id.exit_ok_btn);
        // The exit dialog is not cancelable, so back or a touch outside cannot dismiss it; only
        // its buttons can.
        assertFalse(shadowOf(exit).isCancelable());
        exit.findViewById(R.id.exit_ok_btn).performClick();
        // Finishing is waited for instead of asserted at once, in case it comes from posted work.
        Harness.idleUntil(main::isFinishing);
    }

    @Test
    public void deviceDetailsAreSentWithThePhonePermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The device id set on the telephony shadow must arrive as imei, while the token saved
        // under firebse_tkn must arrive as deviceid.
        shadowOf(telephony).setDeviceId("356938035643809");
        SharedPrefrenceHelper.setStr("firebse_tkn", "token-1");
        open(new Intent());
        // Waits until the server holds any device details for this session.
        Harness.idleUntil(() -> !Harness.backend().device(txnId).isEmpty());

        Map<String, String> device = Harness.backend().device(txnId);
        assertEquals("token-1", device.get("deviceid"));
        assertEquals("356938035643809", device.get("imei"));
        // osversion and handset are built from Build fields, so the expected values use the same
        // fields instead of fixed strings.
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, device.get("osversion"));
        assertEquals(android.os.Build.BRAND + " " + android.os.Build.MODEL, device.get("handset"));
    }

    @Test
    public void deviceDetailsAreNotSentWithoutThePhonePermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        open(new Intent());

        // Checked right after open with no wait: an empty map means nothing was stored for the
        // session by then.
        assertTrue(Harness.backend().device(txnId).isEmpty());
    }

    @Test
    public void lostConnectionIsToldToTheUser() throws Exception {
        open(new Intent());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus a CONNECTIVITY_ACTION broadcast stands for a lost connection;
        // idling the looper delivers the broadcast before the toast is read.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        assertEquals("No internet connection!", ShadowToast.getTextOfLatestToast());
    }
}
