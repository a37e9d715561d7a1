/*
 * Robolectric tests for the OTP screen. Each test registers a new phone so the backend queues a
 * code in its outbox, stores that number as userId and opens the screen; the code is then typed
 * into four single-digit boxes or delivered by an SMS Retriever broadcast. Covered: a right code
 * storing the session and opening home with the welcome dialog, wrong, stale, partial or
 * unconsented submits, the terms link and SMS autofill.
 */
package com.mivaria.playrabbits.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Harness;
import com.mivaria.playrabbits.MainActivity;
import com.mivaria.playrabbits.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OTPactivityTest {

    /**
     * Box ids in digit order; enter and box index this array.
     */
    private static final int[] BOXES = {R.id.otp1_edttxt, R.id.otp2_edttxt, R.id.otp3_edttxt, R.id.otp4_edttxt};
    /**
     * Static, so it is not reset with each new test instance; setUp bumps it before use.
     */
    private static int numbers;
    private String phone;
    private OTPactivity otp;

    @Before
    public void setUp() throws Exception {
        // Gives 9100000001, 9100000002 and so on, since the counter is incremented before it is
        // added.
        phone = String.valueOf(9100000000L + ++numbers);
        Harness.post("register", "{\"User_ID\":\"" + phone + "\"}");
        // Constructed only for its effect; the instance is dropped and the static setters are used
        // afterwards.
        new SharedPrefrenceHelper(RuntimeEnvironment.getApplication());
        SharedPrefrenceHelper.setStr("userId", phone);
        otp = Robolectric.buildActivity(OTPactivity.class).setup().get();
    }

    private String code() throws Exception {
        // The first four characters of the outbox message are taken as the code.
        return Harness.backend().outbox(phone).substring(0, 4);
    }

    private void enter(String code, boolean terms) {
        // Boxes past the end of the code are cleared: "12" fills the first two boxes and leaves
        // the last two empty.
        for (int i = 0; i < BOXES.length; i++) {
            ((EditText) otp.findViewById(BOXES[i])).setText(i < code.length() ? code.substring(i, i + 1) : "");
        }
        ((CheckBox) otp.findViewById(R.id.checkBox1)).setChecked(terms);
        otp.findViewById(R.id.subscribe_btn).performClick();
    }

    private String box(int i) {
        return ((EditText) otp.findViewById(BOXES[i])).getText().toString();
    }

    @Test
    public void rightCodeStoresTheSessionAndOpensHomeWithTheWelcome() throws Exception {
        enter(code(), true);
        Harness.idleUntil(() -> shadowOf(otp).peekNextStartedActivity() != null);

        Intent home = shadowOf(otp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(phone, SharedPrefrenceHelper.getStr("userId"));
        // A new session starts with three free games and no subscription.
        assertEquals("3", SharedPrefrenceHelper.getStr("freeGames"));
        assertEquals("unsubscribed", SharedPrefrenceHelper.getStr("subscriptionStatus"));
        assertTrue(SharedPrefrenceHelper.getStr("txnId").length() > 0);

        // Home is built from the very intent the OTP screen started, so its extras drive the
        // welcome dialog.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        Dialog welcome = Harness.dialogWith(R.id.status_txtvw);
        assertEquals("Congratulations!", ((TextView) welcome.findViewById(R.id.status_txtvw)).getText().toString());
        assertEquals("You have got 3 free games to play.", ((TextView) welcome.findViewById(R.id.msg_txtvw)).getText().toString());
    }

    @Test
    public void wrongCodeShowsTheServerMessageAndStoresNoSession() throws Exception {
        // Picks a code certain to differ from the real one.
        enter(code().equals("0000") ? "1111" : "0000", true);
        Harness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Invalid OTP. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("", SharedPrefrenceHelper.getStr("txnId"));
        assertNull(shadowOf(otp).getNextStartedActivity());
    }

    @Test
    public void emptyBoxOrUntickedTermsStopTheSubmit() throws Exception {
        enter(code().substring(0, 2), true);
        assertEquals("Please enter OTP.", ShadowToast.getTextOfLatestToast());
        // Focus moves to the first empty box; with "12" entered that is the third.
        assertTrue(otp.findViewById(R.id.otp3_edttxt).hasFocus());

        enter(code(), false);
        assertEquals("Please accept Terms and Conditions.", ShadowToast.getTextOfLatestToast());
        // Idling lets any queued work run, showing the unticked terms really stopped the submit.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(otp).getNextStartedActivity());
    }

    @Test
    public void resendSendsANewCodeAndTheOldOneNoLongerValidates() throws Exception {
        final String old = code();
        otp.findViewById(R.id.resend_otp_txtvw).performClick();
        // Waits both for a different code in the outbox and for the resend toast.
        Harness.idleUntil(() -> !code().equals(old) && ShadowToast.getTextOfLatestToast() != null);

        enter(old, true);
        Harness.idleUntil(() -> "Invalid OTP. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The old code is refused, so no transaction ID is stored.
        assertEquals("", SharedPrefrenceHelper.getStr("txnId"));
    }

    @Test
    public void termsLinkOpensTheTermsPage() {
        otp.findViewById(R.id.terms_txtvw).performClick();

        Intent terms = shadowOf(otp).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("4", terms.getStringExtra("tag"));
    }

    @Test
    public void retrievedSmsFillsTheFourBoxes() throws Exception {
        String code = code();
        // The whole outbox text is sent, so the receiver must pick the four digits out of it.
        RuntimeEnvironment.getApplication().sendBroadcast(sms(CommonStatusCodes.SUCCESS, Harness.backend().outbox(phone)));
        ShadowLooper.idleMainLooper();

        assertEquals(code, box(0) + box(1) + box(2) + box(3));
    }

    @Test
    public void smsWithAFailedStatusFillsNothing() throws Exception {
        // The SMS receiver ignores any status but SUCCESS, so the boxes stay empty.
        RuntimeEnvironment.getApplication().sendBroadcast(sms(CommonStatusCodes.TIMEOUT, Harness.backend().outbox(phone)));
        ShadowLooper.idleMainLooper();

        assertEquals("", box(0) + box(1) + box(2) + box(3));
    }

    /**
     * Builds the broadcast in the SMS Retriever shape: its action plus status and message extras.
     */
    private static Intent sms(int status, String text) {
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
    }
}
