/*
 * Stand-in for the platform's DUN profile proxy, a device service that this project cannot have.
 * The platform hands it to the app through BluetoothAdapter.getProfileProxy with profile id 8.
 * It holds the pending client's address and name: accepting makes that client connected, and
 * disconnecting drops it. It sends no broadcasts.
 */
package android.bluetooth;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDun implements BluetoothProfile {
    private String mAddress;
    private String mName;
    private boolean mConnected;

    public BluetoothDun(String address, String name) {
        mAddress = address;
        mName = name;
    }

    public String getRemoteDeviceAddress() {
        return mAddress;
    }

    public String getRemoteDeviceName() {
        return mName;
    }

    public void acceptDunConnection() {
        mConnected = mAddress != null;
    }

    public void disconnectActiveDunClient() {
        mAddress = null;
        mName = null;
        mConnected = false;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return getDevicesMatchingConnectionStates(new int[] {STATE_CONNECTED});
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        List<BluetoothDevice> devices = new ArrayList<>();
        if (mAddress != null) {
            BluetoothDevice device = getAdapter().getRemoteDevice(mAddress);
            for (int state : states) {
                if (state == getConnectionState(device)) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return mConnected && device.getAddress().equals(mAddress) ? STATE_CONNECTED
                : STATE_DISCONNECTED;
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
