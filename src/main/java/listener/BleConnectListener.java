/*
 * Callbacks for the gamepad's settings and key lists, held in CommandDispatcher's device field,
 * where BleManagerHolder.addConnectListener stores them.
 */
package listener;

import java.util.ArrayList;

/**
 * The settings and key lists that the connected gamepad reports, from CommandDispatcher.
 */
public interface BleConnectListener {

    void onMotorData(String motorData);

    /**
     * Delivers two state lists and one turbo speed value together in a single call.
     */
    void onTurboData(ArrayList<Integer> turboStateList, ArrayList<Integer> autoStateList, int turboSpeed);

    void onTriggerData(String triggerData);

    void onRockerData(String rockerData);

    void onMacroData(String macroData);

    void onStringResult(String result);

    void onBeforeKeyList(ArrayList<Integer> beforeKeyList);

    void onKeyChangeLists(ArrayList<Integer> beforeKeyList, ArrayList<Integer> afterKeyList);

    void onAutoStateList(ArrayList<Integer> autoStateList);

    void onSupportMacroList(ArrayList<Integer> supportMacroList);

    void onMacroListEmpty();

    void onHandleReady();
}
