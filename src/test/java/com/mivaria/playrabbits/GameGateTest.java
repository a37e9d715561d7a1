/*
 * Tests the gate applied when a game is chosen in MainActivity. A subscription or an unlimited
 * count opens GameWebViewActivity without spending, an available free game is spent and opens, and
 * no free games shows the plan dialog leading to PaymentActivity. setUp signs in a fresh number
 * and opens the activity through MainActivityTest.open. Most tests then set "subscriptionStatus"
 * and "freeGames" in preferences before calling onitemClick. started() consumes the next started
 * intent.
 */
package com.mivaria.playrabbits;

import static com.mivaria.playrabbits.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivaria.playrabbits.Activities.GameWebViewActivity;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Payments.PaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launch gate of a tapped game: subscription, free games, or the plans. */
@RunWith(RobolectricTestRunner.class)
public class GameGateTest {

    /**
     * Opened in setUp with an empty intent, and reused by the tests that do not need a flag.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Harness.signIn(Harness.newPhone());
        main = MainActivityTest.open(new Intent());
    }

    private String started() {
        Intent next = shadowOf(main).getNextStartedActivity();
        // Null when nothing was started, so assertNull can show that the gate held the game back.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void tappedGameSpendsAFreeGameAndOpens() {
        RecyclerView rows = main.findViewById(R.id.geam_cat_recycler);
        // First game of the second row, tapped on its main_lyt as a user would.
        View game = ((RecyclerView) rows.getChildAt(1).findViewById(R.id.game_category_recyclervw)).getChildAt(0);
        game.findViewById(R.id.main_lyt).performClick();

        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(GameWebViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("101", play.getStringExtra("game_id"));
        assertEquals("L", play.getStringExtra("ori"));
        assertEquals("Sky Raider", play.getStringExtra("cat_name"));
        // The free-game count is kept as a string under the same key that signIn filled from the
        // server's FreeGames, and the tap lowers it.
        assertEquals("2", SharedPrefrenceHelper.getStr("freeGames"));
    }

    @Test
    public void subscriptionOrAnUnlimitedCountPlaysWithoutSpending() {
        // A subscribed session opens the game even with zero free games, and the count stays "0".
        SharedPrefrenceHelper.setStr("subscriptionStatus", "subscribed");
        SharedPrefrenceHelper.setStr("freeGames", "0");
        main.onitemClick("http://games/1", "1", "P", "One");
        assertEquals(GameWebViewActivity.class.getName(), started());
        assertEquals("0", SharedPrefrenceHelper.getStr("freeGames"));

        SharedPrefrenceHelper.setStr("subscriptionStatus", "unsubscribed");
        // A count of 1000 is treated as unlimited: the game opens and the count is not lowered.
        SharedPrefrenceHelper.setStr("freeGames", "1000");
        main.onitemClick("http://games/1", "1", "P", "One");
        assertEquals(GameWebViewActivity.class.getName(), started());
        assertEquals("1000", SharedPrefrenceHelper.getStr("freeGames"));
    }

    @Test
    public void noFreeGamesLeftOffersThePlanWhichLeadsToPayment() throws Exception {
        SharedPrefrenceHelper.setStr("freeGames", "0");
        main.onitemClick("http://games/1", "1", "P", "One");
        // Nothing starts; the plan dialog appears once its plans arrive, hence the wait.
        assertNull(started());
        Harness.idleUntil(() -> Harness.dialogWith(R.id.pay_continue_btn) != null);

        Dialog plans = Harness.dialogWith(R.id.pay_continue_btn);
        RecyclerView plan = plans.findViewById(R.id.plan_recyclerview);
        assertEquals(2, plan.getChildCount());
        assertEquals("₹ 99 - ", text(plan.getChildAt(0), R.id.plan_amount_txtvw));
        assertEquals("30 Days", text(plan.getChildAt(0), R.id.plan_duration_txtvw));
        assertEquals("7 Days", text(plan.getChildAt(1), R.id.plan_duration_txtvw));
        // Tapping the second plan selects it, so continue sends plan_id "2" instead of the first
        // plan's id.
        plan.getChildAt(1).performClick();
        plans.findViewById(R.id.pay_continue_btn).performClick();
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("2", pay.getStringExtra("plan_id"));
    }

    @Test
    public void homeFlagStillOffersThePlanWhenNoFreeGamesAreLeft() throws Exception {
        // Opening with the "home" flag does not bypass the gate.
        MainActivity home = MainActivityTest.open(new Intent().putExtra("flag", "home"));
        SharedPrefrenceHelper.setStr("freeGames", "0");
        home.onitemClick("http://games/1", "1", "P", "One");

        Harness.idleUntil(() -> Harness.dialogWith(R.id.pay_continue_btn) != null);
    }

    @Test
    public void paymentReminderShowsHomeUnderAPlanDialogThatCannotBeCancelled() throws Exception {
        // The "payment" flag opens home with the plan dialog already on top.
        MainActivity reminder = MainActivityTest.open(new Intent().putExtra("flag", "payment"));
        Harness.idleUntil(() -> Harness.dialogWith(R.id.pay_continue_btn) != null);

        Dialog plans = Harness.dialogWith(R.id.pay_continue_btn);
        // The dialog is not cancelable and has no back image, so it can be left only through
        // continue, while the home rows still load underneath.
        assertFalse(shadowOf(plans).isCancelable());
        assertNull(plans.findViewById(R.id.back_imgvw));
        assertEquals(6, ((RecyclerView) reminder.findViewById(R.id.geam_cat_recycler)).getAdapter().getItemCount());
        plans.findViewById(R.id.pay_continue_btn).performClick();
        // Continuing without picking a plan sends the first plan, "1".
        assertEquals("1", shadowOf(reminder).getNextStartedActivity().getStringExtra("plan_id"));
    }
}
