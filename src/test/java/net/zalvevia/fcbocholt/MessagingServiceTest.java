/*
 * Robolectric tests of MessagingService, which is created with setupService and has its Firebase
 * callbacks called directly. The token test starts its own BackendStub so the upload reaches the
 * local pushtoken.php handler, which records each decoded registration_id. The message test checks
 * the shadow NotificationManager to see which messages turn into a posted notification and what it
 * carries.
 */
package net.zalvevia.fcbocholt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private final MessagingService service = Robolectric.setupService(MessagingService.class);

    @Test
    public void newTokenIsSentUrlEncodedToPushUrl() throws IOException {
        BackendStub backend = new BackendStub();
        try {
            // The token contains +, /, =, &, : and a space, which must all be URL-encoded to
            // survive as one query value; the stub decodes it, so an exact match shows the round
            // trip keeps it intact.
            service.onNewToken("fcm:APA91b+x/y=z&a b");
            assertEquals(Collections.singletonList("fcm:APA91b+x/y=z&a b"), backend.tokens);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void notificationPayloadBecomesSystemNotification() {
        ShadowNotificationManager manager = shadowOf(service.getSystemService(NotificationManager.class));
        Bundle data = new Bundle();
        data.putString("from", "/topics/news");
        data.putString("score", "1:0");
        service.onMessageReceived(new RemoteMessage(data));
        // A data-only message, with no notification keys, posts nothing.
        assertEquals(0, manager.size());

        service.onMessageReceived(notification("Anpfiff", "Das Spiel beginnt."));
        service.onMessageReceived(notification("Tor", "1:0 für Bocholt"));
        // Two notification messages leave one notification, so the later one replaces the earlier
        // under the same id.
        assertEquals(1, manager.size());
        Notification posted = manager.getNotification(0);
        assertEquals(service.getString(R.string.default_notification_channel_id), posted.getChannelId());
        assertEquals("Tor", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1:0 für Bocholt", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("1:0 für Bocholt", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The auto-cancel flag removes the notification when it is tapped.
        assertNotEquals(0, posted.flags & Notification.FLAG_AUTO_CANCEL);
        PendingIntent content = posted.contentIntent;
        assertTrue(shadowOf(content).isActivityIntent());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(content).getSavedIntent().getComponent().getClassName());
    }

    /** A message with a notification payload, as FCM delivers it. */
    private static RemoteMessage notification(String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/news");
        // These gcm.n keys make RemoteMessage report a notification payload, which the data-only
        // message in the test above does not have.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }
}
