/*
 * Dispatches a notification button press on the "action" extra. action1 and action2 write "yes" or
 * "no" as todayStatus under the fixed release/home/readByWeb node, and action1 also stores the
 * text there. action3 copies the text to the clipboard, action4 opens a share chooser, and any
 * other value opens ElderexEditNotification with the text. Every branch except action3 and action4
 * cancels notification 55667, and after whichever branch runs the system dialogs are closed.
 */
package com.elderex.shayaribazar.managers;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Handles notification buttons. The "action" extra picks the behaviour and "data" carries the
 * elderex text.
 */
public class ActionReceiver extends BroadcastReceiver {

    public ActionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getStringExtra("action");

        // The path here is fixed and does not use AppData.prefix; the status and the accepted text
        // go to two children of the same node.
        if (action.equals("action1")) {
            FirebaseDatabase.getInstance().getReference("release/home/readByWeb").child("todayStatus").setValue("yes");
            String data = intent.getStringExtra("data");
            FirebaseDatabase.getInstance().getReference("release/home/readByWeb").child("elderex").setValue(data);

            Toast.makeText(context, "Accepted", Toast.LENGTH_SHORT).show();
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // Cancelling by id 55667 removes whatever notification was posted under that id.
            notificationManagerCompat.cancel(55667);
        }else if (action.equals("action2")) {

            FirebaseDatabase.getInstance().getReference("release/home/readByWeb").child("todayStatus").setValue("no");

            Toast.makeText(context, "Rejected, requested new..", Toast.LENGTH_SHORT).show();

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.cancel(55667);
        }else if (action.equals("action3")) {

            String data = intent.getStringExtra("data");
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Top pick", data);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        }else if (action.equals("action4")) {

            String data = intent.getStringExtra("data");
            // Example: data "X" becomes "X", two newlines, "-Elderex Bazar", a newline and then
            // AppData.sURL.
            String shareString = data + "\n\n-Elderex Bazar\n" + AppData.sURL;

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            sendIntent.setType("text/plain");
            // A receiver's context is not an activity, so starting one from here needs
            // FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(Intent.createChooser(sendIntent, "Share using").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {

            String data = intent.getStringExtra("data");
            Intent mIntent = new Intent(context, ElderexEditNotification.class);
            // Same flag as above, since the edit screen is started from outside any activity.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.putExtra("data", data);
            context.startActivity(mIntent);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.cancel(55667);
        }
        //This is used to close the notification tray
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }
}
