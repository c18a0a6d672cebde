/*
 * Routes the app's listeners into single fields of two singletons: the status listener goes to
 * BleManager, and the other six kinds go to CommandDispatcher. Each add method assigns rather than
 * appends, so there is at most one listener of each kind. A later registration of the same kind
 * replaces the earlier one.
 */
package app.telemetry;

import app.device.BleManager;
import app.device.CommandDispatcher;
import listener.BleConnectListener;
import listener.BleDataListener;
import listener.BleDeviceListener;
import listener.BleInfoListener;
import listener.BleOtaListener;
import listener.BleScanListener;
import listener.BleStatusListener;

/**
 * Hands the app's listeners to the GATT link (BleManager) and to the reply dispatcher.
 */
public class BleManagerHolder {

    /**
     * Created eagerly when the class loads, so manager() returns this same object on every call.
     */
    private static final BleManagerHolder instance = new BleManagerHolder();

    public static BleManagerHolder manager() {
        return instance;
    }

    /**
     * The field is simply assigned, so passing null empties BleManager's slot.
     */
    public void addStatusListener(BleStatusListener listener) {
        BleManager.getInstance().listener = listener;
    }

    public void addDataListener(BleDataListener listener) {
        CommandDispatcher.getInstance().reportSink = listener;
    }

    public void addConnectListener(BleConnectListener listener) {
        CommandDispatcher.getInstance().device = listener;
    }

    public void addScanListener(BleScanListener listener) {
        CommandDispatcher.getInstance().textListener = listener;
    }

    public void addInfoListener(BleInfoListener listener) {
        CommandDispatcher.getInstance().keyListener = listener;
    }

    public void addOtaListener(BleOtaListener listener) {
        CommandDispatcher.getInstance().statusListener = listener;
    }

    public void addDeviceListener(BleDeviceListener listener) {
        CommandDispatcher.getInstance().deviceListener = listener;
    }
}
