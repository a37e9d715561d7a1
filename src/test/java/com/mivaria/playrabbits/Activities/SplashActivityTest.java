/*
 * Robolectric tests for the launch screen's routing. Without a stored session it needs location
 * permission, an enabled GPS provider and a fix, then opens login with the coordinates; with a
 * session it opens home, which resyncs free games and subscription from the server. Deep-link
 * intents shaped like push messages map page types to a screen and flag, at once when signed in
 * and after the location fix otherwise. A denied permission is explained before it is asked again,
 * and disabled location starts a settings resolution request.
 */
package com.mivaria.playrabbits.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.FCMnotification.FireBaseMsgingServiceTest;
import com.mivaria.playrabbits.Harness;
import com.mivaria.playrabbits.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        Harness.backend();
        // Granted by default; the denial test revokes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void firstLaunchOpensLoginOnceWithTheLocationFix() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets the activity register for location updates before any fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // A second fix arrives on purpose, to check it does not start login again.
        shadowOf(locationManager).simulateLocation(new Location(fix));
        // Advances the looper five seconds so any timed work the splash posted gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12.9716, next.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(77.5946, next.getDoubleExtra("long", 0), 1e-9);
        // After the one expected start, no other activity start is queued.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void deniedLocationIsExplainedBeforeItIsAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();

        // Feeds back a denial for the same permissions the activity asked for.
        splash.onRequestPermissionsResult(111, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // No new request is made on denial; the explanation dialog comes first.
        assertEquals(asked, shadowOf(splash).getLastRequestedPermission());
        assertEquals("Permission necessary", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void returningLaunchOpensHomeWhichSyncsTheStatus() throws Exception {
        String txnId = Harness.signIn("9200000001");
        // Stale local values that home is expected to overwrite from the server.
        SharedPrefrenceHelper.setStr("freeGames", "99");
        SharedPrefrenceHelper.setStr("subscriptionStatus", "subscribed");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // Home syncs asynchronously; "99" must become the server's "3".
        Harness.idleUntil(() -> "3".equals(SharedPrefrenceHelper.getStr("freeGames")));
        assertEquals("unsubscribed", SharedPrefrenceHelper.getStr("subscriptionStatus"));
        assertEquals(txnId, SharedPrefrenceHelper.getStr("txnId"));
    }

    private static Intent deepLink(String pageType) {
        // Deep links are built exactly like the push message intents, with item id "5".
        return FireBaseMsgingServiceTest.message(pageType, "5");
    }

    @Test
    public void deepLinkWithASessionRoutesAtOnce() throws Exception {
        Harness.signIn("9200000002");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, deepLink("category")).setup().get();
        // With a session, routing happens during setup, with no looper idling or location fix.
        Intent category = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), category.getComponent().getClassName());
        // A category link goes to home with flag "cat" and carries both the category id and name.
        assertEquals("cat", category.getStringExtra("flag"));
        assertEquals("5", category.getStringExtra("cat_id"));
        assertEquals("Adventure", category.getStringExtra("cat_name"));

        splash = Robolectric.buildActivity(SplashActivity.class, deepLink("game")).setup().get();
        Intent game = shadowOf(splash).getNextStartedActivity();
        // A game link opens the player directly, expecting game 302 in portrait.
        assertEquals(GameWebViewActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("302", game.getStringExtra("game_id"));
        assertEquals("P", game.getStringExtra("ori"));

        // Parallel arrays: each page type and the flag home is expected to receive for it.
        String[] pageTypes = {"homepage", "payment", "favorite"};
        String[] flags = {"home", "payment", "fav"};
        for (int i = 0; i < pageTypes.length; i++) {
            splash = Robolectric.buildActivity(SplashActivity.class, deepLink(pageTypes[i])).setup().get();
            assertEquals(flags[i], shadowOf(splash).getNextStartedActivity().getStringExtra("flag"));
        }
    }

    @Test
    public void deepLinkWithoutASessionRoutesFromTheLocationFix() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, deepLink("payment")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a session nothing starts until a fix arrives.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // An empty fix is enough; only its arrival matters here.
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("payment", next.getStringExtra("flag"));

        splash = Robolectric.buildActivity(SplashActivity.class, deepLink("game")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        // A game link without a session falls back to login rather than the player.
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationSwitchedOffAsksForTheSettingsResolution() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Disabled GPS leads to an intent-sender request rather than a permission prompt.
        ShadowActivity.IntentSenderRequest request = shadowOf(splash).getLastIntentSenderRequest();
        assertEquals(214, request.requestCode);
    }
}
