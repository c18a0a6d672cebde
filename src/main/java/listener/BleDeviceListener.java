/*
 * Held in CommandDispatcher's deviceListener field by BleManagerHolder.addDeviceListener; that
 * field holds one object, so registering again replaces the previous listener.
 */
package listener;

import java.util.ArrayList;

/**
 * The gamepad's identity, mode and battery, from CommandDispatcher.
 */
public interface BleDeviceListener {

    void onDeviceInfo(String modelKey, String modelName, String version, int currentMode);

    void onDeviceVersion(String version);

    void onConnectedAck();

    void onTurboStateList(ArrayList<Integer> turboStateList);

    void onOtaStage(int stage);

    void onElectricity(int electricity);
}
