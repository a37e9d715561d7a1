/*
 * Exercises the unsubscribe screen under Robolectric against the backend that Harness starts.
 * Setup signs in a fresh number, so each test begins with its own stored session. The first test
 * subscribes that session, taps unsubscribe and confirms through the result dialog. It then checks
 * the sign-out effects in preferences and on the server. The second test taps without a
 * subscription and expects a toast while the session stays in place.
 */
package com.mivaria.playrabbits.Activities;

import static com.mivaria.playrabbits.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Harness;
import com.mivaria.playrabbits.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnsubscribeActivityTest {

    /**
     * Session id returned by Harness.signIn and also stored under "txnId"; both tests compare the
     * stored value against it.
     */
    private String txnId;

    @Before
    public void setUp() throws Exception {
        txnId = Harness.signIn(Harness.newPhone());
    }

    @Test
    public void subscriberUnsubscribesAndIsSignedOut() throws Exception {
        Harness.subscribe(txnId);
        // Seeds a known token so the assertions below can tell that sign-out replaced it, rather
        // than keeping or clearing it.
        SharedPrefrenceHelper.setStr("firebse_tkn", "old-token");
        UnsubscribeActivity unsubscribe = Robolectric.buildActivity(UnsubscribeActivity.class).setup().get();
        unsubscribe.findViewById(R.id.unsubscribe_btn).performClick();
        // The backend reply comes back on another thread and is posted to the main looper, so the
        // test idles until the dialog holding the content text is shown.
        Harness.idleUntil(() -> Harness.dialogWith(R.id.dilog_cntnt_txtvw) != null);

        Dialog done = Harness.dialogWith(R.id.dilog_cntnt_txtvw);
        assertEquals("You have been unsubscribed successfully.", text(done.getWindow().getDecorView(), R.id.dilog_cntnt_txtvw));
        done.findViewById(R.id.dialog_ok_btn).performClick();
        // Runs the work queued by the OK click, so the LoginActivity start is recorded before it
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), shadowOf(unsubscribe).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SharedPrefrenceHelper.getStr("txnId"));
        assertNotEquals("", SharedPrefrenceHelper.getStr("firebse_tkn"));
        assertNotEquals("old-token", SharedPrefrenceHelper.getStr("firebse_tkn"));
        // Asks the backend directly for the same session's status, proving the unsubscribe reached
        // the server and not only local preferences.
        assertEquals("unsubscribed", Harness.post("info", "{\"Page\":\"8\",\"Txn_ID\":\"" + txnId + "\"}").getString("SubscriptionStatus"));
    }

    @Test
    public void refusalIsToldAndTheSessionStays() throws Exception {
        UnsubscribeActivity unsubscribe = Robolectric.buildActivity(UnsubscribeActivity.class).setup().get();
        // Opening the screen already produces a toast; the test waits for it and resets the toast
        // record, so the next wait ends only on the toast the click causes.
        Harness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        ShadowToast.reset();
        unsubscribe.findViewById(R.id.unsubscribe_btn).performClick();
        Harness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("You have no active subscription.", ShadowToast.getTextOfLatestToast());
        // The unchanged stored txnId shows that a refusal does not sign the user out.
        assertEquals(txnId, SharedPrefrenceHelper.getStr("txnId"));
    }
}
