package listener;

import java.util.ArrayList;

/**
 * The gamepad's key codes and feature flags, from CommandDispatcher.
 */
public interface BleInfoListener {

    void onSupportTurboList(ArrayList<Integer> supportTurboList);

    void onMotorStatus(String motorStatus);
}
