package listener;

/**
 * The hex text that the gamepad reports, from CommandDispatcher.
 */
public interface BleScanListener {

    void onElectricityString(String electricity);

    void onNoOp();
}
