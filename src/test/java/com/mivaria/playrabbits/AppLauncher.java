/*
 * Walks the app from its launcher entry the way a user would and prints each screen's visible
 * text. It grants location and phone permissions, enables GPS, builds SplashActivity, delivers a
 * location fix and advances the clock. next() then follows the intent that screen started. Every
 * hop goes through next(), which builds the activity named by the last started intent and passes
 * it to show(), which prints the view tree and that activity's dialogs. When a phone property is
 * given, the run also types the number, reads the server's SMS outbox and delivers it as an SMS
 * Retriever broadcast. It then subscribes, dismisses the play dialog and waits for home rows.
 */
package com.mivaria.playrabbits;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mivaria.playrabbits.Activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric (its host here) as Android's launcher would, beside the backend
 * stand-in, and prints each screen it reaches with the text it shows. With -Dphone=NUMBER it goes
 * on through sign-in: the number is entered, the SMS code is delivered, and home is shown.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dphone=9876543210]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        System.out.println("Backend stand-in at " + Harness.backend().baseUrl());
        // Permissions and the GPS provider are set up before the splash screen is built, so they
        // are already in place when it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        show(screen);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.6139);
        fix.setLongitude(77.2090);
        // The fix goes to registered listeners; the following idleFor moves the main looper clock
        // five seconds ahead so delayed work posted within that time runs before next() reads the
        // started intent.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen = next(screen);

        String phone = System.getProperty("phone");
        // Without -Dphone the run stops after the screen that follows the splash.
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        ((EditText) screen.findViewById(R.id.phone_edittxt)).setText(phone);
        screen.findViewById(R.id.send_otp_next_btn).performClick();
        final Activity login = screen;
        // Login either starts the next screen or finishes, so waiting on either condition keeps
        // the wait from timing out on a refused number.
        Harness.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null || login.isFinishing());
        System.out.println("SMS outbox: " + Harness.backend().outbox(phone));
        // Only a started activity means sign-in went on; if login merely finished, there is
        // nothing further to show.
        if (shadowOf(login).peekNextStartedActivity() == null) {
            return;
        }
        screen = next(screen);

        // Builds the broadcast that SMS Retriever sends for a received message: a success status
        // plus the outbox text. The OTP screen then reads the code as it would from a real SMS.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, Harness.backend().outbox(phone));
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Lets the receiver run before the checkbox is ticked and the screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) screen.findViewById(R.id.checkBox1)).setChecked(true);
        show(screen);
        screen.findViewById(R.id.subscribe_btn).performClick();
        final Activity otp = screen;
        Harness.idleUntil(() -> shadowOf(otp).peekNextStartedActivity() != null);
        screen = next(screen);
        // Home opens with a dialog holding play_continue_btn; dialogWith finds it among the shown
        // dialogs and its button is pressed.
        Harness.dialogWith(R.id.play_continue_btn).findViewById(R.id.play_continue_btn).performClick();
        final Activity home = screen;
        // Rows in the category list mean the category reply has arrived and been bound, so the
        // final print shows real content.
        Harness.idleUntil(() -> {
            RecyclerView rows = home.findViewById(R.id.geam_cat_recycler);
            return rows != null && rows.getChildCount() > 0;
        });
        show(screen);
    }

    /**
     * Expects from to have started an activity. getNextStartedActivity takes the intent off the
     * shadow's queue, so a later call sees the following start. The new activity runs through its
     * whole setup lifecycle, and the looper is idled so posted work settles before printing.
     */
    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(screen);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prints the activity's visible texts joined by " | ". It then prints one indented line for
     * each shown dialog that is still showing, belongs to this activity and is not a
     * ProgressDialog. The same list is cleared and reused for every dialog.
     */
    private static void show(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + TextUtils.join(" | ", texts));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && owner(dialog.getContext()) == screen && !(dialog instanceof ProgressDialog)) {
                texts.clear();
                collect(dialog.getWindow().getDecorView(), texts);
                System.out.println("   dialog: " + TextUtils.join(" | ", texts));
            }
        }
    }

    /**
     * A dialog's context may be a wrapper around its activity, so wrappers are peeled until an
     * Activity, or a context that is not a ContextWrapper, is reached; that context is returned as
     * it stands.
     */
    private static Context owner(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /**
     * Depth-first and in pre-order: a view that is not VISIBLE is skipped together with its whole
     * subtree. Any TextView subclass, such as a Button or EditText, adds its text when it is
     * non-empty.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
