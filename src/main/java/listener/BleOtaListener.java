package listener;

/**
 * The answer to a write command, from CommandDispatcher.
 */
public interface BleOtaListener {

    void onIntResult(int result);
}
