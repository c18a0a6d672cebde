/*
 * Drives a firmware update over the link BleManager already holds. begin checks that this link
 * goes to the target device, and setData stores the image and reports its packet count. start
 * queues every packet at once, then polls on the main thread until CommandSender's ack count
 * reaches its packet count. CommandSender holds both shared counters, and start resets them before
 * queueing; release stops the polling.
 */
package ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.device.BleManager;
import app.device.CommandSender;
import app.device.PacketBuilder;

/**
 * Sends a firmware image over the connected link as command 0x37 packets of 15 bytes. The
 * dispatcher counts the gamepad's acks in CommandSender.otaAckCount; progress is read from there.
 */
public class OtaTaskImpl implements OtaManager {

    /**
     * Image bytes per packet: a 40-byte image splits into 15, 15 and 10, which packetCount gives
     * as (40 + 14) / 15 = 3.
     */
    public static final int PACKET_SIZE = 15;

    private final BluetoothDevice device;
    private final OtaCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private byte[] image;
    private int reportedPercent;

    /**
     * Reposts itself every 100 ms. With 3 packets and 2 acks it computes 200 / 3 = 66 and reports
     * only changed values. Once acks reach the count it sends finish and success once and stops
     * reposting.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            CommandSender sender = CommandSender.getInstance();
            int percent = sender.otaAckCount * 100 / sender.otaPacketCount;
            if (percent != reportedPercent) {
                reportedPercent = percent;
                callback.onOtaProgress(percent);
            }
            if (sender.otaAckCount >= sender.otaPacketCount) {
                callback.onOtaAllFinish();
                callback.onOtaResult(new OtaResult(true, "firmware sent"));
            } else {
                handler.postDelayed(this, 100L);
            }
        }
    };

    public OtaTaskImpl(Context context, BluetoothDevice device, OtaCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void begin() {
        BleManager bleManager = BleManager.getInstance();
        if (bleManager.isConnected() && bleManager.device.getAddress().equals(device.getAddress())) {
            callback.onOtaReady();
        } else {
            callback.onOtaResult(new OtaResult(false, "not connected to " + device.getAddress()));
        }
    }

    @Override
    public void setData(byte[] data) {
        image = data;
        callback.onOtaPacketIndex(packetCount());
    }

    @Override
    public void start() {
        // Besides refusing to send nothing, this keeps otaPacketCount above zero, which the
        // progress division needs.
        if (image == null || image.length == 0) {
            callback.onOtaResult(new OtaResult(false, "no firmware image"));
            return;
        }
        CommandSender sender = CommandSender.getInstance();
        sender.otaPacketCount = packetCount();
        sender.otaAckCount = 0;
        PacketBuilder builder = PacketBuilder.getInstance();
        for (int offset = 0; offset < image.length; offset += PACKET_SIZE) {
            int[] chunk = new int[Math.min(PACKET_SIZE, image.length - offset)];
            for (int i = 0; i < chunk.length; i++) {
                // Masks the signed byte, so -1 becomes 255.
                chunk[i] = image[offset + i] & 0xFF;
            }
            int[] packet = new int[chunk.length + 4];
            packet[0] = 0x37;
            packet[1] = builder.lengthOf(chunk);
            packet[2] = builder.nextSequence();
            packet[3] = builder.nextRandomByte();
            System.arraycopy(chunk, 0, packet, 4, chunk.length);
            BleManager.getInstance().enqueue(builder.toBytes(builder.appendChecksum(packet)));
        }
        // Starting from -1 makes the first poll report even 0 percent; removing any queued poll
        // keeps a restart from running two loops.
        reportedPercent = -1;
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    @Override
    public void release() {
        handler.removeCallbacks(progressTask);
        image = null;
    }

    private int packetCount() {
        return (image.length + PACKET_SIZE - 1) / PACKET_SIZE;
    }
}
