/*
 * Drives the DUN app through Robolectric by playing the platform's part. Before each test a new
 * BluetoothDun stub is registered as the profile proxy. Each test sends the
 * com.motorola.intent.action broadcasts the app listens for, launches the activity the receiver
 * started, and checks the dialog, notification, toast or the stub's connection state. Every
 * broadcast and click idles the main looper, so receivers and posted work finish before the
 * asserts. Two optional shadows change platform behaviour per test: one records SIM access grants,
 * and the other delays proxy delivery until the looper runs.
 */
package com.motorola.bluetooth.dun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothDun;
import android.bluetooth.BluetoothProfile.ServiceListener;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.motorola.bluetooth.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDunTest {
    /**
     * Address the stub reports for the remote client; tests compare it with what the app passes in
     * intents, grants and connections.
     */
    private static final String ADDRESS = "00:1A:7D:DA:71:13";
    /**
     * Action the status activity needs on its intent; without it the activity finishes at once, as
     * the last test checks.
     */
    private static final String SHOW_TIME = "com.motorola.bluetoothdun.BT_UI_DUN_SHOW_TIME";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Replaced before every test, so each test starts with a pending, unconnected client named
     * Kitchen PC.
     */
    private BluetoothDun dun;

    /** Records the "always allow" permissions that the app grants. */
    @Implements(BluetoothDevice.class)
    public static class TrustRecorder extends ShadowBluetoothDevice {
        /**
         * Static because Robolectric creates shadow instances itself, so it outlives each test and
         * must be cleared by any test that reads it.
         */
        static final List<String> granted = new ArrayList<>();
        @RealObject private BluetoothDevice device;

        @Implementation
        protected boolean setSimAccessPermission(int value) {
            // Stores address and value as one string, so a single comparison checks both which
            // device was trusted and with what value; the real permission call is skipped and
            // success is always returned.
            granted.add(device.getAddress() + "=" + value);
            return true;
        }
    }

    /** Binds profile proxies after the caller returns, as the platform does. */
    @Implements(BluetoothAdapter.class)
    public static class LateBinding extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean getProfileProxy(Context context, ServiceListener listener, int profile) {
            // Hands the registered proxy to the listener only on a later looper idle, after
            // getProfileProxy has already returned true.
            new Handler(Looper.getMainLooper()).post(
                    () -> super.getProfileProxy(context, listener, profile));
            return true;
        }
    }

    @Before
    public void handOverProfile() {
        dun = new BluetoothDun(ADDRESS, "Kitchen PC");
        // Registers the stub under profile id 8, so the app's getProfileProxy calls get this
        // instance back through their listener.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(8, dun);
    }

    private void broadcast(String action, String devType) {
        Intent intent = new Intent("com.motorola.intent.action." + action);
        // A null devType leaves the extra out entirely, so tests can send broadcasts that lack it.
        if (devType != null) {
            intent.putExtra("DevType", devType);
        }
        app.sendBroadcast(intent);
        // Runs the receiver and anything it posts, including LateBinding's deferred proxy
        // delivery, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private BluetoothDunConnection openDialog() {
        broadcast("INCOMING_DUN_CONNECTION", "BTDUN");
        // getNextStartedActivity also removes the intent from the queue, so each started activity
        // can be read only once.
        return launch(BluetoothDunConnection.class, shadowOf(app).getNextStartedActivity());
    }

    /** Brings the session up and opens the status dialog from its notification. */
    private BluetoothDunStatus openStatus() throws Exception {
        broadcast("ATCMD_DUN_UP", "BTDUN");
        // Takes the first notification, the one session up posted, and fires its content intent,
        // which records the status activity as started.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        return launch(BluetoothDunStatus.class, shadowOf(app).getNextStartedActivity());
    }

    private static void click(Activity dialog, int button) {
        dialog.findViewById(button).performClick();
        // Idles so that whatever the click handler posts has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The proxy arrives only after the looper idles, but the receiver must still start the dialog
     * with the right address, and the dialog must still show the name the proxy reports.
     */
    @Test
    @Config(shadows = LateBinding.class)
    public void incomingConnectionOpensDialogWithProfileName() {
        broadcast("INCOMING_DUN_CONNECTION", "BTDUN");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothDunConnection.class.getName(), started.getComponent().getClassName());
        assertEquals(ADDRESS, started.getStringExtra("device_address"));
        BluetoothDunConnection dialog = launch(BluetoothDunConnection.class, started);
        assertTrue(text(dialog, R.id.alert_message).contains("Kitchen PC"));
        assertEquals("Yes", text(dialog, android.R.id.button1));
        assertEquals("No", text(dialog, android.R.id.button2));
    }

    @Test
    public void yesAcceptsTheConnection() {
        BluetoothDunConnection dialog = openDialog();
        click(dialog, android.R.id.button1);
        // Only the stub's acceptDunConnection marks the client connected, so a connected device
        // here shows that Yes accepted it.
        assertEquals(ADDRESS, dun.getConnectedDevices().get(0).getAddress());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void noDropsTheClient() {
        BluetoothDunConnection dialog = openDialog();
        click(dialog, android.R.id.button2);
        // The stub clears the address only in disconnectActiveDunClient.
        assertNull(dun.getRemoteDeviceAddress());
        assertTrue(dialog.isFinishing());
    }

    @Test
    @Config(shadows = TrustRecorder.class)
    public void tickingTrustsTheProfileAddressAndUntickingRevokesNothing() {
        // Clears grants left by earlier tests in the same JVM.
        TrustRecorder.granted.clear();
        CheckBox box = openDialog().findViewById(R.id.always_allow_box);
        box.performClick();
        assertEquals(List.of(ADDRESS + "=" + BluetoothDevice.ACCESS_ALLOWED), TrustRecorder.granted);
        box.performClick();
        // Still one entry: unticking made no further setSimAccessPermission call.
        assertEquals(1, TrustRecorder.granted.size());
    }

    @Test
    public void releaseClosesTheDialogOnlyWithDevType() {
        BluetoothDunConnection dialog = openDialog();
        // Without DevType the release is ignored and the dialog stays open.
        broadcast("INCOMING_DUN_CONNECTION_RELEASED", null);
        assertFalse(dialog.isFinishing());
        broadcast("INCOMING_DUN_CONNECTION_RELEASED", "BTDUN");
        assertTrue(dialog.isFinishing());
    }

    @Test
    @Config(shadows = LateBinding.class)
    public void sessionUpPostsNotificationThatOpensStatus() throws Exception {
        // Taken before the session comes up, so the start_time the app records must be at or after
        // it.
        long before = System.currentTimeMillis();
        BluetoothDunStatus status = openStatus();
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Bluetooth dial-up networking",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent intent = status.getIntent();
        assertEquals(SHOW_TIME, intent.getAction());
        assertTrue(intent.getLongExtra("start_time", 0) >= before);
        // The status activity receives the id the notification was posted under, the resource id
        // of status_title_label.
        assertEquals(R.string.status_title_label, intent.getIntExtra("notification_id", 0));
        assertEquals("Kitchen PC", text(status, R.id.device_name));
        assertFalse(status.isFinishing());
    }

    @Test
    public void sessionDownCancelsNotificationOnceAndClosesStatus() throws Exception {
        BluetoothDunStatus status = openStatus();
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        broadcast("ATCMD_DUN_DOWN", "BTDUN");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertTrue(status.isFinishing());
        // A later post under the same id is not the app's session: a second down leaves it.
        nm.notify(R.string.status_title_label, notification);
        broadcast("ATCMD_DUN_DOWN", "BTDUN");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void rejectShowsToastWhateverItsDevType() {
        // A foreign DevType still gives the toast; only a missing DevType suppresses it, as the
        // next test shows.
        broadcast("ATCMD_DUN_REJECT", "OTHER");
        assertEquals("Bluetooth dial-up networking connection rejected",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void broadcastsWithoutOrWithForeignDevTypeAreIgnored() {
        broadcast("INCOMING_DUN_CONNECTION", null);
        broadcast("INCOMING_DUN_CONNECTION", "OTHER");
        broadcast("ATCMD_DUN_UP", "OTHER");
        broadcast("ATCMD_DUN_REJECT", null);
        // Incoming connection and session up are ignored both without DevType and with a foreign
        // one; reject is ignored only when DevType is missing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void statusShowsNameAndTimeSinceUpEverySecond() throws Exception {
        // 125000 ms is 125 s, which shows as 02:05 in minutes and seconds.
        long start = System.currentTimeMillis() - 125000;
        Intent intent = new Intent(app, BluetoothDunStatus.class).setAction(SHOW_TIME)
                .putExtra("start_time", start).putExtra("device_name", "Kitchen PC");
        ActivityController<BluetoothDunStatus> controller =
                Robolectric.buildActivity(BluetoothDunStatus.class, intent).setup();
        BluetoothDunStatus status = controller.get();
        assertEquals("Kitchen PC", text(status, R.id.device_name));
        assertEquals("02:05", text(status, R.id.time_elapsed));
        // The first update runs at once; the next one a second later shows the second that passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Advancing the looper's simulated clock does not move System.currentTimeMillis, so this
        // sleeps on the real clock until 126.1 s have passed since start. The extra 100 ms keeps
        // the elapsed time past 126 s, so the display reads 02:06. Math.max avoids a negative
        // sleep if the test has already run that long.
        Thread.sleep(Math.max(0, start + 126100 - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("02:06", text(status, R.id.time_elapsed));
        // Closed other than by its buttons, by the back key say, it stops updating.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // ZERO means nothing is left queued on the main looper, so destroying the activity must
        // have dropped its pending per-second update.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void hideOnlyClosesAndDisconnectAlsoEndsTheSession() throws Exception {
        BluetoothDunStatus status = openStatus();
        click(status, android.R.id.button1);
        assertTrue(status.isFinishing());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // Hide leaves the client connected: the stub still reports its address.
        assertEquals(ADDRESS, dun.getRemoteDeviceAddress());

        // Relaunches from the same intent, keeping its SHOW_TIME action and original start time.
        status = launch(BluetoothDunStatus.class, status.getIntent());
        click(status, android.R.id.button2);
        assertTrue(status.isFinishing());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertNull(dun.getRemoteDeviceAddress());
    }

    @Test
    public void statusWithoutShowTimeActionClosesAtOnce() {
        // An intent with no action at all, so not the SHOW_TIME one.
        assertTrue(launch(BluetoothDunStatus.class, new Intent(app, BluetoothDunStatus.class))
                .isFinishing());
    }
}
