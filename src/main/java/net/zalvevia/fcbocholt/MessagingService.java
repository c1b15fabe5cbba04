/*
 * Receives Firebase Cloud Messaging callbacks. Each new registration token is reported to the
 * backend with a GET to pushURL. Each incoming message that carries a notification payload is
 * shown as a system notification that opens MainActivity when tapped. Messages without a
 * notification part are logged by sender and otherwise ignored, and no state is kept between
 * calls.
 */
package net.zalvevia.fcbocholt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MessagingService extends FirebaseMessagingService {
    
    static final String TAG = "MessagingService";
    
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Received push token");
        // This request is the only place the backend learns the token, and a failed attempt is not
        // repeated by this class.
        sendRegistrationToServer(token);
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Received message with title '" + title + "' and  body '" + body + "'.");
            sendNotification(title, body);
        }
    }
    
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 with an equal Intent means every notification shares one PendingIntent
        // that launches MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        String channelId = getString(R.string.default_notification_channel_id);
        
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_foreground);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(messageBody);
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(messageBody));
        // Auto-cancel removes the notification once it is tapped.
        notificationBuilder.setAutoCancel(true);
        
        // The priority only steers display below API 26; from API 26 onward, the channel's
        // importance applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            
        if (notificationManager != null) {

            // Channels exist only from API 26 and must exist before notify; creating one whose ID
            // already exists adds no second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = getString(R.string.default_notification_channel_name);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            
            // The fixed ID 0 means each new notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
    
    /**
     * Sends the token as the URL-encoded registration_id query parameter, so a token "a b" is sent
     * as registration_id=a+b. getResponseCode performs the request and blocks until the status
     * arrives. Only HTTP 200 counts as success; any other code or IOException is just logged.
     */
    private void sendRegistrationToServer(String token) {
        try {
            URL url = new URL(DefaultSettings.pushURL + "?registration_id=" + URLEncoder.encode(token, "utf-8"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "Token successfully sent to server");
            } else {
                Log.i(TAG, "Could not send push token to server, HTTP status code: " + urlConnection.getResponseCode());
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
}
