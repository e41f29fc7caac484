/*
 * Static helpers shared across screens. A caller opens the progress dialog before an asynchronous
 * call and closes it in every callback, and both sides share the one static field.
 * showProgressDialog uses isNetwork to decide between the dialog and a toast, while
 * isInternetAvailable only checks the local interfaces. showDialog shows a one-button message.
 */
package com.elderex.shayaribazar.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Shared helpers: one app-wide progress dialog, connectivity checks and a plain message dialog.
 */
public class AppUtils {

    // Only one progress dialog is shown at a time; showing a new one closes the old one.
    private static ProgressDialog progressDialog;

    /**
     * Shows the progress dialog only when the device is connected; otherwise a "No internet"
     * toast is shown instead.
     */
    public static void showProgressDialog(Context context, String message) {
        // Offline, no dialog is opened and the caller is not told, so its work still runs. A later
        // dismissProgressDialog then does nothing.
        if (isNetwork(context)) {
            showProgressDialogWithoutInternet(context, message);
        } else {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the progress dialog whatever the connectivity (reads can be served from the cache).
     */
    public static void showProgressDialogWithoutInternet(Context context, String message) {
        // Closes any dialog still showing first, so two never stack on screen.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public static boolean isProgressDialog() {
        // False both when no dialog was created and when one was closed by other means.
        return progressDialog != null && progressDialog.isShowing();
    }

    // Safe to call when no dialog is shown.
    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Set to null even when nothing was showing, so the dialog and its Context are no longer
        // held.
        progressDialog = null;
    }

    /**
     * True when the device has an active, connected network.
     */
    public static boolean isNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, for example in
        // airplane mode.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when some network interface other than loopback is up. No host is contacted, so it is
     * safe on the main thread; it does not prove that the internet itself is reachable.
     */
    public static boolean isInternetAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the machine has no interfaces, hence the
            // null check.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // An error while listing the interfaces falls through to false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A plain message dialog with an OK button.
     */
    public static void showDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only closes the dialog, and the caller is not called back.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
