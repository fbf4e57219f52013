/*
 * Asks the user, in a yes/no alert, whether to accept an incoming DUN connection from the device
 * named in the launching intent. onCreate requests a BluetoothDun proxy for profile id 8. The
 * proxy binds asynchronously and lands in mService through DunConnectionListener, so mService is
 * null until then. Yes calls acceptDunConnection, No calls disconnectActiveDunClient, and either
 * button then closes the activity. The dialog also closes itself when a connection-released
 * broadcast with DevType "BTDUN" arrives, and an "always allow" checkbox marks the proxy's remote
 * device as trusted.
 */
package com.motorola.bluetooth.dun;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothDun;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.motorola.bluetooth.R;

public class BluetoothDunConnection extends AlertActivity implements
        DialogInterface.OnClickListener {
    private static final String TAG = "BluetoothDunConnection";
    /**
     * Read from the "device_address" extra; the trust checkbox takes its address from the proxy
     * instead.
     */
    private String mDeviceAddress;
    /**
     * Set and cleared by DunConnectionListener. Every use checks it for null because the bind may
     * not have finished, or may have been lost, when the user acts.
     */
    private BluetoothDun mService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this.getApplicationContext();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.getProfileProxy(context, new DunConnectionListener(), 8);

        Intent i = getIntent();
        CharSequence msg;
        Log.v(TAG, "BluetoothDunConnection Activity Starting..." + i);

        mDeviceAddress = i.getStringExtra("device_address");
        String displayName = i.getStringExtra("device_name");

        AlertController.AlertParams p = mAlertParams;
        p.mIconId = android.R.drawable.ic_dialog_alert;
        p.mTitle = this.getString(R.string.dun_acceptance_dialog_title);
        p.mPositiveButtonText = getString(R.string.alert_dialog_yes);
        p.mPositiveButtonListener = this;
        p.mNegativeButtonText = getString(R.string.alert_dialog_no);
        p.mNegativeButtonListener = this;

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.connection, null);

        CheckBox alwaysAllow = (CheckBox) layout.findViewById(R.id.always_allow_box);
        if (alwaysAllow != null) {
            alwaysAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    BluetoothDun service = mService;
                    // If the proxy is not yet bound, or reports no address, ticking the box does
                    // nothing.
                    String address = (service != null) ? service.getRemoteDeviceAddress() : null;
                    if (address != null) {
                        updateDeviceTrustState(address, isChecked);
                    }
                }
            });    
            // Starts unchecked, so a device is trusted only if the user ticks the box.
            alwaysAllow.setChecked(false);
        }

        msg = this.getString(R.string.dun_acceptance_dialog_content, displayName);

        TextView messageTextView = (TextView) layout.findViewById(R.id.alert_message);
        if (messageTextView != null) {
            messageTextView.setText(msg);
        }
        p.mView = layout;
        setupAlert();
        // Registered here and unregistered in onDestroy, so each activity instance registers and
        // releases the receiver exactly once.
        registerReceiver(mReceiver,
                new IntentFilter("com.motorola.intent.action.INCOMING_DUN_CONNECTION_RELEASED"));
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "BluetoothDunConnection Activity Exiting...");
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * Only grants access: with trust false nothing changes, so unticking the box never withdraws
     * access granted earlier. Access is granted by setting the device's SIM access permission to
     * ACCESS_ALLOWED.
     */
    public void updateDeviceTrustState(String btAddress, boolean trust) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice btDevice = adapter.getRemoteDevice(btAddress);
        if (btDevice != null && trust == true)
            btDevice.setSimAccessPermission(BluetoothDevice.ACCESS_ALLOWED);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing DevType is only logged, and any DevType other than "BTDUN" is ignored, so
            // only DUN releases close the prompt.
            String devType = intent.getStringExtra("DevType");
            if (devType == null) {
                Log.w(TAG, "unexpected DevType in DunConnection.BroadcastReceiver.");
            } else {
                if (devType.equals("BTDUN")) {
                    finish();
                }
            }
        }
    };

    /**
     * If the proxy has not bound yet, either button just closes the dialog without accepting or
     * rejecting the connection.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            if (mService != null) {
                mService.acceptDunConnection();
            }
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            if (mService != null) {
                mService.disconnectActiveDunClient();
            }
            break;
        }
        finish();
    }

    private final class DunConnectionListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mService = (BluetoothDun) proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            mService = null;
        }
    }

}
