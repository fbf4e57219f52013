/*
 * Runs the incoming-connection and session-up flow once, as the tests do, but prints the dialog
 * and status text to standard output instead of asserting. The steps run in order: the incoming
 * connection opens the dialog, then session up posts the notification, whose content intent opens
 * the status activity.
 */
package com.motorola.bluetooth.dun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDun;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.motorola.bluetooth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the platform's part for the device given as -Ddevice.name and -Ddevice.address
 * and prints what the app shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class DunStart {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Unset properties pass null into the stub, which then reports a null address and name.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(8, new BluetoothDun(
                System.getProperty("device.address"), System.getProperty("device.name")));

        broadcast("INCOMING_DUN_CONNECTION");
        Activity dialog = launch(shadowOf(app).getNextStartedActivity(), BluetoothDunConnection.class);
        // The dialog's title view has no public id in android.R, so it is looked up by name in the
        // android package.
        System.out.println("Dialog: " + text(dialog, dialog.getResources().getIdentifier(
                "alertTitle", "id", "android")));
        System.out.println("  " + text(dialog, R.id.alert_message));
        System.out.println("  [" + text(dialog, android.R.id.button1) + "] ["
                + text(dialog, android.R.id.button2) + "]");

        broadcast("ATCMD_DUN_UP");
        NotificationManager nm = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // At this point the only notification is the one session up posted.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        System.out.println("Notification: " + notification.extras.getCharSequence(
                Notification.EXTRA_TITLE) + " - " + notification.extras.getCharSequence(
                Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        Activity status = launch(shadowOf(app).getNextStartedActivity(), BluetoothDunStatus.class);
        // time_elapsed is read straight after launch, with no looper time allowed to pass.
        System.out.println("Status: " + text(status, R.id.device_name) + ", "
                + text(status, R.id.time_elapsed));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent("com.motorola.intent.action." + action)
                .putExtra("DevType", "BTDUN"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity launch(Intent intent, Class<? extends Activity> type) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
