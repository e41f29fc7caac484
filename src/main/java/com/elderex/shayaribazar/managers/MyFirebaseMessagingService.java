/*
 * Turns incoming Firebase Cloud Messaging data messages into notifications on one "general"
 * channel, picking the kind of notification from the title. A title containing "Verify" gives a
 * single ongoing notification with Accept, Reject and Edit actions. A title containing "top picks"
 * gives one with Copy and Share actions. Any other title gives a plain notification. All action
 * buttons broadcast to ActionReceiver with an "action" extra and usually the message body. Each
 * notification's large icon is downloaded synchronously from the message's "purl" field.
 */
package com.elderex.shayaribazar.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elderex.shayaribazar.MainActivity;
import com.elderex.shayaribazar.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a "body" data field are dropped without any notification.
        if (remoteMessage.getData() != null && remoteMessage.getData().get("body") != null) {
            // This is a plain replace of the two characters backslash and n, so "line1\nline2"
            // becomes "line1.. line2". The Edit action therefore receives the flattened text.
            sendNotification(remoteMessage.getData().get("body").replace("\\n", ".. "),
                    remoteMessage.getData().get("title"), remoteMessage.getData().get("purl"));
        }
    }

    private void sendNotification(String messageBody, String messageTitle, String photo) {

        // This test is case-sensitive, while the top-picks test lowercases first. A title
        // containing both goes down this first branch.
        if (messageTitle.contains("Verify")) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // All three branches use request code 0 here, so every notification's content tap goes
            // through the same one-shot PendingIntent identity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);


            Intent intentAction = new Intent(this, ActionReceiver.class);
            intentAction.putExtra("action", "action1");
            intentAction.putExtra("data", messageBody);
            // Extras do not count when PendingIntents are matched, so the distinct request codes
            // 1, 2 and 3 keep the three actions apart. FLAG_UPDATE_CURRENT then gives them the
            // latest body.
            PendingIntent acceptIntent = PendingIntent.getBroadcast(this, 1,
                    intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intentAction2 = new Intent(this, ActionReceiver.class);
            // Reject sends only its action name, with no message text.
            intentAction2.putExtra("action", "action2");
            PendingIntent rejectIntent = PendingIntent.getBroadcast(this, 2,
                    intentAction2, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intentAction3 = new Intent(this, ActionReceiver.class);
            intentAction3.putExtra("action", "action5");
            intentAction3.putExtra("data", messageBody);
            PendingIntent editIntent = PendingIntent.getBroadcast(this, 3,
                    intentAction3, PendingIntent.FLAG_UPDATE_CURRENT);

            String channelId = "general";

            // Called before every notification; re-creating a channel with an existing id is
            // allowed, so repeats do not fail.
            createNotificationChannel();


            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_noti)
                    .setLargeIcon(getBitmapFromURL(photo))
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setChannelId(channelId)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntent)
                    .addAction(android.R.drawable.ic_menu_compass, "Accept", acceptIntent)
                    .addAction(android.R.drawable.ic_menu_directions, "Reject", rejectIntent)
                    .addAction(android.R.drawable.ic_menu_directions, "Edit", editIntent);

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(messageBody);
            notificationBuilder.setStyle(bigText);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification n = null;

            // The fixed id makes each new Verify notification replace the previous one instead of
            // stacking. This matches the fixed request codes, whose extras were just updated.
            int id = 55667;

            // JELLY_BEAN is API 16, so build() is used from API 17 onward and getNotification() on
            // 16 and below.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                n = notificationBuilder.build();
            } else {
                n = notificationBuilder.getNotification();
            }

            // Swipe and "clear all" cannot remove it. setAutoCancel still removes it when its
            // content is tapped.
            n.flags |= (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT);
            notificationManager.notify(id, n);


        }
        else if(messageTitle.toLowerCase().contains("top picks")){
            // TODAY'S TOP PICKS
            int id = (int) System.currentTimeMillis();
            // The id just taken from the clock is cut to 32 bits and may be negative. It differs
            // from one millisecond to the next, so top-picks notifications stack.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);


            Intent intentAction = new Intent(this, ActionReceiver.class);
            intentAction.putExtra("action", "action3");
            intentAction.putExtra("data", messageBody);
            // Request codes of this notification's own, so an older one's actions keep its text
            PendingIntent copyIntent = PendingIntent.getBroadcast(this, 2 * id,
                    intentAction, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent intentAction2 = new Intent(this, ActionReceiver.class);
            intentAction2.putExtra("action", "action4");
            intentAction2.putExtra("data", messageBody);
            // Copy gets an even code and Share the odd one after it. For id 7 that is 14 and 15,
            // and for id 9 it is 18 and 19, so two notifications never share a code.
            PendingIntent shareIntent = PendingIntent.getBroadcast(this, 2 * id + 1,
                    intentAction2, PendingIntent.FLAG_UPDATE_CURRENT);

            String channelId = "general";
            createNotificationChannel();

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_noti)
                    .setLargeIcon(getBitmapFromURL(photo))
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setChannelId(channelId)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntent)
                    .addAction(android.R.drawable.ic_menu_compass, "Copy", copyIntent)
                    .addAction(android.R.drawable.ic_menu_directions, "Share", shareIntent);

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(messageBody);
            notificationBuilder.setStyle(bigText);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Unlike the Verify branch, this notification keeps its default flags and can be
            // swiped away.
            notificationManager.notify(id, notificationBuilder.build());

        }
        else{

            // Case-sensitive match. The shared static flag is only ever set to true here, never
            // reset.
            if(messageTitle.contains("has been approved")){
                AppData.openSubmissions = true;
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            String channelId = "general";

            createNotificationChannel();

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_noti)
                    .setLargeIcon(getBitmapFromURL(photo))
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setChannelId(channelId)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntent);

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(messageBody);
            notificationBuilder.setStyle(bigText);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Like the top-picks branch, a clock-based id lets these notifications pile up.
            int id = (int) System.currentTimeMillis();
            notificationManager.notify(id, notificationBuilder.build());

        }
    }

    /**
     * Channels exist only from API 26 (O). On older versions nothing is created, and the channel
     * id set on the builders has no effect.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "General";
            String description = "General Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("general", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Runs on the calling thread; onMessageReceived is already called off the main thread. A null
     * or malformed URL throws MalformedURLException, an IOException, so it also returns null.
     * decodeStream gives null for data it cannot decode.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
