/*
 * Delivers data messages and token events to FireBaseMsgingService by building it with an intent
 * and starting one command. It inspects the results through the shadowed NotificationManager and
 * the intent saved in each notification's PendingIntent. message() builds the payload, posted()
 * lists the posted notifications and opens() recovers each notification's target. The tests cover
 * where each page type leads, which missing key suppresses posting, and how the stored token is
 * replaced.
 */
package com.mivaria.playrabbits.FCMnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.mivaria.playrabbits.Activities.GameWebViewActivity;
import com.mivaria.playrabbits.Comman.SharedPrefrenceHelper;
import com.mivaria.playrabbits.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FireBaseMsgingServiceTest {

    /**
     * Only PageType and CategoryID vary; the other keys are fixed so the tests can check that the
     * game link, id, orientation, title, body and category name pass through unchanged.
     */
    public static Intent message(String pageType, String categoryId) {
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("PageType", pageType)
                .putExtra("CategoryID", categoryId).putExtra("GameURL", "http://127.0.0.1/play/302")
                .putExtra("GameID", "302").putExtra("ORI", "P").putExtra("image", "302.png")
                .putExtra("title", "New game").putExtra("body", "Try Sudoku Daily").putExtra("CategoryName", "Logic");
    }

    private static void deliver(Intent intent) {
        // create() then startCommand(flags 0, start id 1) hands the intent to the service the way
        // a delivered event would.
        Robolectric.buildService(FireBaseMsgingService.class, intent).create().startCommand(0, 1);
    }

    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static Intent opens(Notification notification) {
        // getSavedIntent gives back the Intent the PendingIntent was built from, which is the
        // screen a tap would open.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messagePostsOneNotificationThatOpensTheNamedScreen() {
        deliver(message("category", "3"));

        // One message yields exactly one notification, with the payload's title and body as its
        // text.
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("New game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Try Sudoku Daily", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent category = opens(notification);
        assertEquals(MainActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("cat", category.getStringExtra("flag"));
        assertEquals("3", category.getStringExtra("cat_id"));
        assertEquals("Logic", category.getStringExtra("cat_name"));
    }

    @Test
    public void eachPageTypeOpensItsScreen() {
        String[] pageTypes = {"homepage", "payment", "favorite"};
        String[] flags = {"home", "payment", "fav"};
        for (int i = 0; i < pageTypes.length; i++) {
            deliver(message(pageTypes[i], "0"));
            // After every delivery the test expects the newest message's notification at index 0,
            // so repeated messages do not leave the earlier ones ahead of it.
            assertEquals(flags[i], opens(posted().get(0)).getStringExtra("flag"));
        }

        deliver(message("game", "0"));
        Intent game = opens(posted().get(0));
        assertEquals(GameWebViewActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("302", game.getStringExtra("game_id"));
        assertEquals("http://127.0.0.1/play/302", game.getStringExtra("game_link"));
        assertEquals("P", game.getStringExtra("ori"));
        assertEquals("Logic", game.getStringExtra("cat_name"));
    }

    @Test
    public void messageWithoutACategoryNamePostsButOneMissingAnotherKeyPostsNothing() {
        // With CategoryName removed the notification is still posted, and cat_name comes out as
        // "Action" for category "1".
        Intent intent = message("category", "1");
        intent.removeExtra("CategoryName");
        deliver(intent);
        assertEquals("Action", opens(posted().get(0)).getStringExtra("cat_name"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the first notification so that the zero count below reflects only the second
        // delivery.
        manager.cancelAll();
        // Removing GameID as well, with CategoryName still absent, makes the service post nothing.
        intent.removeExtra("GameID");
        deliver(intent);
        assertEquals(0, posted().size());
    }

    @Test
    public void firstTokenIsStoredAndARotatedOneReplacesIt() {
        // Built first, as Harness.signIn also does, before the static getStr and setStr are used
        // by the service and by the assertions.
        new SharedPrefrenceHelper(RuntimeEnvironment.getApplication());
        // ACTION_NEW_TOKEN with EXTRA_TOKEN is the messaging library's way of handing the service
        // a new registration token; a second one must overwrite the first.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "first"));
        assertEquals("first", SharedPrefrenceHelper.getStr("firebse_tkn"));
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "second"));

        assertEquals("second", SharedPrefrenceHelper.getStr("firebse_tkn"));
    }
}
