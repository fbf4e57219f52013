/*
 * Routes DUN broadcasts to user-facing actions: session up posts an ongoing notification that
 * opens BluetoothDunStatus, session down cancels it, an incoming connection launches the
 * BluetoothDunConnection prompt, and a reject shows a toast. A broadcast is acted on only if it
 * has a DevType extra and that extra is "BTDUN" or the action is the reject action. Each accepted
 * broadcast requests a BluetoothDun proxy. Session up and incoming connection wait in DunListener
 * until the proxy binds, while down and reject run at once. The notification id is kept in a
 * static field so that a later receiver instance can cancel what an earlier one posted.
 */
package com.motorola.bluetooth.dun;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDun;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.motorola.bluetooth.R;

public class BluetoothDunReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothDunReceiver";
    private Context mContext;
    private BluetoothDun mService;
    /**
     * -1 means no DUN notification is posted; session up sets it to a resource id, and session
     * down cancels that notification and resets it.
     */
    private static int mNotificationId = -1;
    NotificationManager mNM;

    @Override
    public void onReceive(Context context, Intent intent) {
        String devType;
        Log.v(TAG, "Received Intent: " + intent);
        devType = intent.getStringExtra("DevType");
        if (devType == null) {
            Log.e(TAG, "DevType in Intent is NULL");
        } else {
            // Reject broadcasts pass even with another DevType; every other action needs DevType
            // "BTDUN".
            if ((!devType.equals("BTDUN")) &&
                (!intent.getAction().equals("com.motorola.intent.action.ATCMD_DUN_REJECT"))) {
                Log.w(TAG, "doesn't match, devType in Intent is " + devType);
            } else {
                // Saved for the deferred handlers, which run later from the proxy callback.
                mContext = context;
                mNM = (NotificationManager) mContext.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // A proxy is requested on every accepted broadcast. It binds asynchronously
                // through DunListener, which handles session up and an incoming connection once
                // it binds, as both read the remote device from it.
                String action = intent.getAction();
                boolean readsProfile = "com.motorola.intent.action.ATCMD_DUN_UP".equals(action)
                        || "com.motorola.intent.action.INCOMING_DUN_CONNECTION".equals(action);
                // Deferred actions travel inside the listener; passing null makes the listener
                // only store the proxy.
                adapter.getProfileProxy(context, new DunListener(readsProfile ? action : null), 8);
                if (!readsProfile) {
                    handleReceivedAction(action);
                }
            }
         }
    }

    /**
     * Unknown actions fall through every branch and are ignored.
     */
    private void handleReceivedAction(String action) {
        if (action == null) {
            Log.v(TAG, "received a null action");
        } else {
            Log.v(TAG, "Received action: " + action);
            if (action.equals("com.motorola.intent.action.ATCMD_DUN_UP")) {
                onDunSessionUp();
            } else if (action.equals("com.motorola.intent.action.ATCMD_DUN_DOWN")) {
                onDunSessionDown();
            } else if (action.equals("com.motorola.intent.action.INCOMING_DUN_CONNECTION")) {
                promptForAuthorization();
            } else if (action.equals("com.motorola.intent.action.ATCMD_DUN_REJECT")) {
                promptRejectDun();
            }
        }
    }

    private void promptRejectDun() {
        Log.v(TAG, "promptRejectDun ");
        Toast.makeText(mContext, mContext.getString(R.string.dun_reject), Toast.LENGTH_LONG).show();
    }

    private void promptForAuthorization() {
        Log.v(TAG, "DUN connection incoming, promptForAuthorization... ");
        Intent intent = new Intent(mContext, BluetoothDunConnection.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // mService is non-null here, because this path runs from DunListener.onServiceConnected
        // right after the field is set.
        intent.putExtra("device_address", mService.getRemoteDeviceAddress());
        intent.putExtra("device_name", mService.getRemoteDeviceName());

        mContext.startActivity(intent);
    }

    private void onDunSessionDown() {
        Log.v(TAG, "onDunSessionDown: notificaition id is " + mNotificationId);
        // Skips the cancel when there was no earlier session up, or on a second down, so an id
        // that was never posted is not cancelled.
        if(mNotificationId > 0) {
            mNM.cancel(mNotificationId);
            mNotificationId = -1;
        }
    }

    private void onDunSessionUp() {
        long start_time = System.currentTimeMillis();
        Notification notification = new Notification(R.drawable.internet,
                mContext.getString(R.string.notification_dun_label), System.currentTimeMillis());
        // ongoing notification, stays until the session goes down
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // The status title string id doubles as the notification id and is passed to the status
        // activity, which uses it to cancel the same notification on Disconnect.
        mNotificationId = R.string.status_title_label;
        Intent intent = new Intent();
        intent.setClass(mContext, BluetoothDunStatus.class);
        intent.setAction("com.motorola.bluetoothdun.BT_UI_DUN_SHOW_TIME");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The status activity computes elapsed time from this, so the timer counts from when the
        // session came up, not from when the notification is tapped.
        intent.putExtra("start_time", start_time);
        intent.putExtra("notification_id", mNotificationId);
        intent.putExtra("device_name", mService.getRemoteDeviceName());
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        notification.setLatestEventInfo(mContext,
                mContext.getString(R.string.notification_dun_label),
                mContext.getString(R.string.notification_dun_description), contentIntent);
        mNM.notify(mNotificationId, notification);
    }

    private final class DunListener implements BluetoothProfile.ServiceListener {
        // Handled on the first bind only, so a later reconnect does not repeat it.
        private String mAction;

        DunListener(String action) {
            mAction = action;
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mService = (BluetoothDun) proxy;
            if (mAction != null) {
                handleReceivedAction(mAction);
                mAction = null;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            mService = null;
        }
    }
}
