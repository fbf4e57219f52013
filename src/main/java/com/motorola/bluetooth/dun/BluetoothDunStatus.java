/*
 * Shows the connected device's name and how long the DUN session has lasted, in a dialog opened
 * from the session notification. The dialog is built only for the show-time action, and any other
 * launch finishes at once. A Handler re-runs mUpdateTimeTask every second to refresh the elapsed
 * time. The task is removed when the user taps a button, when a session-down broadcast arrives, or
 * when the activity is destroyed. Hide just closes the dialog; Disconnect cancels the notification
 * and asks the BluetoothDun proxy, bound asynchronously through DunStatusListener, to drop the
 * client.
 */
package com.motorola.bluetooth.dun;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDun;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.motorola.bluetooth.R;

public class BluetoothDunStatus extends AlertActivity implements
        DialogInterface.OnClickListener {
    private static final String TAG = "BluetoothDunStatus";
    /**
     * Null until the layout is inflated.
     */
    private TextView mElapsedTimeView = null;
    private int mNotificationId;
    private long mStartTime;
    /**
     * Created only on the show-time path, so a non-null value also means the receiver is
     * registered and the timer may be pending; onDestroy relies on this.
     */
    private Handler mHandler;
    private BluetoothDun mService;

    /**
     * Registered only for ATCMD_DUN_DOWN. Any delivery closes the dialog. The timer is stopped here
     * only when DevType is "BTDUN", and otherwise in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String devType = intent.getStringExtra("DevType");
            if(devType != null && devType.equals("BTDUN")) {
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Retrieve the intent, and pull relevant info from it into member variables
        Intent intent = this.getIntent();
        Log.e(TAG, "Bluetooth DUN Status Activity Starting..." + intent);

        Context context = this.getApplicationContext();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.getProfileProxy(context, new DunStatusListener(), 8);

        String action = intent.getAction();

        //If this activity was called with the UI Status intent, continue
        if ((action != null) && (action.equals("com.motorola.bluetoothdun.BT_UI_DUN_SHOW_TIME"))) {
            mHandler = new Handler();
            AlertController.AlertParams p = mAlertParams;
            p.mIconId = R.drawable.internet;
            p.mTitle = this.getString(R.string.status_title_label);
            p.mPositiveButtonText = this.getString(R.string.hide_button_label);
            p.mPositiveButtonListener = this;
            p.mNegativeButtonText = this.getString(R.string.disconnect_button_label);
            p.mNegativeButtonListener = this;

            // A missing start time defaults to now, so elapsed time begins at zero.
            mStartTime = intent.getLongExtra("start_time", System.currentTimeMillis());
            // Defaults to the same id the receiver uses when posting, so Disconnect still cancels
            // that notification.
            mNotificationId = intent.getIntExtra("notification_id", R.string.status_title_label);
            String displayName = intent.getStringExtra("device_name");
            // Shown right away; for example, a start 65,432 ms ago gives 65 seconds, formatted as
            // "01:05".
            CharSequence elapsed_time =
                    DateUtils.formatElapsedTime((System.currentTimeMillis() - mStartTime)/1000);

            LayoutInflater inflater = this.getLayoutInflater();
            View layout = inflater.inflate(R.layout.main, null);

            TextView connectedDevice = (TextView) layout.findViewById(R.id.device_name);
            if (connectedDevice != null) {
                connectedDevice.setText(displayName);
            }

            mElapsedTimeView = (TextView) layout.findViewById(R.id.time_elapsed);
            if (mElapsedTimeView != null) {
                mElapsedTimeView.setText(elapsed_time);
            }
            p.mView = layout;
            setupAlert();

            registerReceiver(mReceiver,
                new IntentFilter("com.motorola.intent.action.ATCMD_DUN_DOWN"));

            // Removing first keeps only one pending copy of the task, so the display is not
            // updated twice per second.
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, 100); // update almost immediately
        } else{
            Log.v(TAG, "Error: started only with intent " + action);
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the receiver and the timer only run when started with the status intent
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            unregisterReceiver(mReceiver);
        }
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            Log.v(TAG, " Hide! Bluetooth DUN Status finish");
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            NotificationManager notificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelled whether or not the proxy is bound; when mService is still null, the
            // disconnect request is skipped.
            notificationManager.cancel(mNotificationId);
            if (mService != null) {
                mService.disconnectActiveDunClient();
            }
            break;
        }
        // mHandler is set here, since the buttons exist only on the show-time path.
        mHandler.removeCallbacks(mUpdateTimeTask);
        finish();
    }

    /**
     * Reposts itself after each run, so it keeps running until removeCallbacks is called; every
     * exit path removes it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            long millis = System.currentTimeMillis() - mStartTime;
            // whole seconds elapsed
            long seconds = millis / 1000;
            // For example, 3,725,000 ms gives 3725 seconds, formatted as "1:02:05".
            String elapsed_time = DateUtils.formatElapsedTime(seconds);
            mElapsedTimeView.setText(elapsed_time);
            // call run() every 1 sec
            mHandler.postDelayed(this, 1000);
        }
    };

    private final class DunStatusListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Disconnect skips the request while this is null.
            mService = (BluetoothDun) proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            mService = null;
        }
    }
}
