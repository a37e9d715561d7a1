/*
 * Robolectric tests for the phone number screen: a valid number is stored as userId, gets a
 * message in the backend outbox and opens the OTP screen; an empty number is caught locally; a
 * number the server rejects shows the server's message and gets nothing sent.
 */
package com.mivaria.playrabbits.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.Harness;
import com.mivaria.playrabbits.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Harness.backend();
        // Granted up front so the screen does not stop to request phone state access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The screen is opened with coordinates, as the splash screen passes them.
        Intent intent = new Intent().putExtra("lat", 19.07).putExtra("long", 72.87);
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void submit(String phone) {
        ((EditText) login.findViewById(R.id.phone_edittxt)).setText(phone);
        login.findViewById(R.id.send_otp_next_btn).performClick();
    }

    @Test
    public void numberIsRegisteredAndTheOtpScreenOpens() throws Exception {
        submit("9000000001");
        // Registration runs asynchronously, so the test idles until an activity start is queued.
        Harness.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(OTPactivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("OTP sent to your mobile no.", ShadowToast.getTextOfLatestToast());
        assertEquals("9000000001", SharedPrefrenceHelper.getStr("userId"));
        // The outbox holds the message sent to this number; null would mean no OTP went out.
        assertNotNull(Harness.backend().outbox("9000000001"));
    }

    @Test
    public void emptyNumberIsAskedForAndNothingIsSent() {
        submit("");

        // No request is made for an empty number, so the toast is checked without idling.
        assertEquals("Please enter mobile no.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rejectedNumberShowsTheServerMessageAndStays() throws Exception {
        submit("12345");
        Harness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Please enter a valid 10 digit mobile no.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A rejected number has nothing in the outbox.
        assertNull(Harness.backend().outbox("12345"));
    }
}
