/*
 * Tests PaymentActivity's path from a plan to a subscription under Robolectric, checking the
 * status dialog, the stored subscriptionStatus preference and what the server reports on info page
 * 8. setUp signs in a fresh phone, opens the activity for plan_id 1 and waits for its checksum, so
 * amount, mid, orderId and checksum are filled before any test reads them. statusDialog waits for
 * the dialog holding status_txtvw, and serverStatus asks the server for this session's status
 * independently of the local preference.
 */
package com.mivaria.playrabbits.Payments;

import static com.mivaria.playrabbits.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.mivaria.playrabbits.Activities.GameWebViewActivity;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Harness;
import com.mivaria.playrabbits.MainActivity;
import com.mivaria.playrabbits.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    private String txnId;
    private PaymentActivity payment;

    @Before
    public void setUp() throws Exception {
        txnId = Harness.signIn(Harness.newPhone());
        payment = Robolectric.buildActivity(PaymentActivity.class, new Intent().putExtra("plan_id", "1")).setup().get();
        // An empty checksum means the checkout reply has not been applied yet.
        Harness.idleUntil(() -> !payment.checksum.isEmpty());
    }

    private Dialog statusDialog() throws Exception {
        Harness.idleUntil(() -> Harness.dialogWith(R.id.status_txtvw) != null);
        return Harness.dialogWith(R.id.status_txtvw);
    }

    private String serverStatus() throws Exception {
        // Page 8 returns this session's SubscriptionStatus as the server sees it.
        return Harness.post("info", "{\"Page\":\"8\",\"Txn_ID\":\"" + txnId + "\"}").getString("SubscriptionStatus");
    }

    @Test
    public void paytmAnswersUnpaidAndTheUserStaysUnsubscribed() throws Exception {
        assertEquals("99", payment.amount);
        // Here the Paytm path ends unpaid: the dialog must show FAILURE with the server's message,
        // and both the preference and the server must stay unsubscribed.
        payment.findViewById(R.id.paytm_pay_layout).performClick();

        Dialog status = statusDialog();
        assertEquals("FAILURE", text(status.getWindow().getDecorView(), R.id.status_txtvw));
        assertEquals("Payment failed: User has not completed transaction.", text(status.getWindow().getDecorView(), R.id.msg_txtvw));
        status.findViewById(R.id.play_continue_btn).performClick();
        // Continue leads back to MainActivity even after a failure.
        assertEquals(MainActivity.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
        assertEquals("unsubscribed", SharedPrefrenceHelper.getStr("subscriptionStatus"));
        assertEquals("unsubscribed", serverStatus());
    }

    @Test
    public void successfulTransactionSubscribesAndGamesOpenWithoutTheGate() throws Exception {
        // The bundle reuses the activity's own MID, ORDERID and checksum, so the server's check of
        // the order against these values passes and TXN_SUCCESS subscribes the user.
        Bundle paid = new Bundle();
        paid.putString("MID", payment.mid);
        paid.putString("ORDERID", payment.orderId);
        paid.putString("STATUS", "TXN_SUCCESS");
        paid.putString("CHECKSUMHASH", payment.checksum);
        payment.onTransactionResponse(paid);

        Dialog status = statusDialog();
        assertEquals("SUCCESS", text(status.getWindow().getDecorView(), R.id.status_txtvw));
        status.findViewById(R.id.play_continue_btn).performClick();
        assertEquals("subscribed", SharedPrefrenceHelper.getStr("subscriptionStatus"));
        assertEquals("subscribed", serverStatus());

        // With freeGames at 0 a game can open only through the subscription, so reaching
        // GameWebViewActivity shows the gate was passed.
        SharedPrefrenceHelper.setStr("freeGames", "0");
        // MainActivity is built from the intent that the Continue button started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(payment).getNextStartedActivity()).setup().get();
        Harness.idleUntil(() -> "subscribed".equals(SharedPrefrenceHelper.getStr("subscriptionStatus")) && !main.isFinishing());
        main.onitemClick("http://games/1", "1", "P", "One");
        assertEquals(GameWebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlySuccessAndPendingMarkTheUserSubscribed() {
        // SUCCESS and PENDING must store subscribed, FAILURE and TXN_FAILURE unsubscribed; the
        // preference is reset before each round so a value left by the previous round cannot pass
        // the check.
        String[] statuses = {"SUCCESS", "PENDING", "FAILURE", "TXN_FAILURE"};
        String[] stored = {"subscribed", "subscribed", "unsubscribed", "unsubscribed"};
        for (int i = 0; i < statuses.length; i++) {
            SharedPrefrenceHelper.setStr("subscriptionStatus", "unsubscribed");
            payment.showPaymentStatusDialog(statuses[i], "");
            Harness.dialogWith(R.id.play_continue_btn).findViewById(R.id.play_continue_btn).performClick();
            // The status is the assertion message, so a failure names the round that broke.
            assertEquals(statuses[i], stored[i], SharedPrefrenceHelper.getStr("subscriptionStatus"));
        }
    }
}
