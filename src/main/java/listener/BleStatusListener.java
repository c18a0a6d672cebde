/*
 * Held in BleManager's listener field by BleManagerHolder.addStatusListener; three callbacks pass
 * the affected device and three pass a boolean flag.
 */
package listener;

import android.bluetooth.BluetoothDevice;

/**
 * The state of the GATT link, from BleManager.
 */
public interface BleStatusListener {

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceConnectTimeout(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onFlagChanged(boolean flag);

    void onStateChanged(boolean flag);

    void onEnabledChanged(boolean flag);
}
