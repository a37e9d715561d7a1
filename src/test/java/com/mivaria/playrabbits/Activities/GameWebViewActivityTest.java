/*
 * Robolectric tests for the game screen against the harness backend. A signed-in user opening a
 * game gets the orientation named by the "ori" extra, the link loaded into the WebView and the
 * play recorded in the profile; after three gameplay posts for other games the play is refused,
 * nothing loads and an error toast appears. Back is checked to step through WebView history
 * instead of finishing.
 */
package com.mivaria.playrabbits.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import com.mivaria.playrabbits.Harness;
import com.mivaria.playrabbits.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameWebViewActivityTest {

    private String txnId;

    @Before
    public void setUp() throws Exception {
        // A fresh phone per test keeps played-game counts from carrying over between tests.
        txnId = Harness.signIn(Harness.newPhone());
    }

    private GameWebViewActivity play(String gameId, String ori) {
        Intent intent = new Intent().putExtra("game_link", "http://127.0.0.1/play/" + gameId)
                .putExtra("game_id", gameId).putExtra("ori", ori).putExtra("cat_name", "Game");
        return Robolectric.buildActivity(GameWebViewActivity.class, intent).setup().get();
    }

    private static String loaded(GameWebViewActivity game) {
        return shadowOf((WebView) game.findViewById(R.id.game_webview)).getLastLoadedUrl();
    }

    @Test
    public void recordedPlayLoadsTheGameAndBackStepsThroughItsPages() throws Exception {
        GameWebViewActivity game = play("203", "L");
        // Loading happens asynchronously, so the assertions wait until the WebView has a URL.
        Harness.idleUntil(() -> loaded(game) != null);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertEquals("http://127.0.0.1/play/203", loaded(game));
        // The profile is looked up by this session's transaction ID, so the play must be recorded
        // against it.
        String profile = Harness.post("profile", "{\"Txn_ID\":\"" + txnId + "\"}").getJSONArray("Gamedata").toString();
        assertEquals(true, profile.contains("\"id\":\"203\""));

        // Faking WebView history makes back go back a page rather than close the activity.
        shadowOf((WebView) game.findViewById(R.id.game_webview)).setCanGoBack(true);
        game.onBackPressed();
        assertEquals(1, shadowOf((WebView) game.findViewById(R.id.game_webview)).getGoBackInvocations());
        assertFalse(game.isFinishing());
    }

    @Test
    public void refusedPlayLoadsNothingAndSaysSo() throws Exception {
        // Three earlier gameplay posts for this session come before the play expected to be
        // refused.
        for (String gameId : new String[]{"101", "102", "103"}) {
            Harness.post("gameplay", "{\"Txn_ID\":\"" + txnId + "\",\"Content_ID\":\"" + gameId + "\"}");
        }
        GameWebViewActivity game = play("201", "P");
        Harness.idleUntil(() -> "An error has occurred! Please try again".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        assertNull(loaded(game));
        // The latest dialog must be closed again after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
