package ota;

/**
 * A firmware update of the connected gamepad: begin, setData, start, and release when done.
 */
public interface OtaManager {

    void begin();

    void setData(byte[] data);

    void start();

    void release();

    interface OtaCallback {

        void onOtaReady();

        void onOtaResult(OtaResult result);

        void onOtaProgress(int percent);

        void onOtaContinue();

        void onOtaAllFinish();

        void onOtaPacketIndex(int index);
    }
}
