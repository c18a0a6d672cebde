package gamepad;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.device.PacketBuilder;
import app.telemetry.RemoteController;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth LE gamepad (a device), played over Robolectric's Bluetooth shadows.
 * It advertises its name to a scan, accepts the GATT connection with the service and
 * characteristics that RemoteController names, undoes the scrambling of each write and answers
 * in command 25 frames, scrambled as BleManager's writes are. What the write commands carry is
 * kept and sent back by the matching reads; a long answer goes out one frame per request, the
 * request's first payload byte naming the frame.
 */
public class Gamepad {

    public static final String NAME = "Gamepad X1";
    public static final String ADDRESS = "98:B6:E9:00:00:01";
    public static final String VERSION = "V1.05";
    public static final int BATTERY = 80;

    /** 0x91: product 1234, serial 4a01, firmware 1.05, profile type 2 with mode 1. */
    static final int[] DEVICE_INFO = {7, 0x12, 0x34, 0x4A, 0x01, 0x01, 0x05, 0x41};
    /** 0xB0 lists by request type, each a count then its keys; 128 + n makes a run of n keys. */
    static final Map<Integer, int[]> KEY_LISTS = Map.of(
            // before-key list: keys 1..16
            3, new int[]{17, 16, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16},
            // turbo keys 1..12 and auto keys 1..8, as runs
            4, new int[]{6, 12, 1, 128 + 12, 8, 1, 128 + 8},
            // macro keys 1..16, 18 and 19
            5, new int[]{19, 18, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 19});

    public boolean acceptsConnections = true;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PacketBuilder tables = PacketBuilder.getInstance();
    /** Answers of the read commands, by read command, each starting with its length. */
    private final Map<Integer, int[]> settings = new HashMap<>();
    /** Macros by index, each starting with its length. */
    private final Map<Integer, int[]> macros = new HashMap<>();
    private int[] firmware = new int[0];
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifying;

    public Gamepad(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
        settings.put(0xB1, blank(14));
        settings.put(0xB2, blank(14));
        settings.put(0xB3, blank(8));
        settings.put(0xB4, blank(13));
        settings.put(0xB6, blank(0));
    }

    public int firmwareSize() {
        return firmware.length;
    }

    /** Sends the keys held down now, as a command 31 frame. */
    public void press(int... keys) {
        int[] payload = new int[keys.length + 1];
        System.arraycopy(keys, 0, payload, 1, keys.length);
        send(31, 0, payload);
    }

    private void accept(BluetoothGatt connecting) {
        if (!acceptsConnections) {
            return;
        }
        gatt = connecting;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        // The app writes to the characteristic it calls "notify" and listens on the one it calls
        // "write".
        RemoteController ids = RemoteController.getInstance();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(ids.getServiceUuid()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic written = new BluetoothGattCharacteristic(UUID.fromString(ids.getNotifyCharacteristicUuid()),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifying = new BluetoothGattCharacteristic(UUID.fromString(ids.getWriteCharacteristicUuid()), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifying.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(ids.getDescriptorUuid()), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(written);
        service.addCharacteristic(notifying);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifying);
        // Like a real link, connection and discovery are reported after the call that asked.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                handler.post(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                handler.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                receive(characteristic.getValue());
            }
        });
        handler.post(() -> shadow.notifyConnection(ADDRESS));
    }

    private void receive(byte[] wire) {
        int[] packet = unscramble(wire);
        int last = packet.length - 1;
        if (tables.checksum(Arrays.copyOf(packet, last)) != packet[last]) {
            return;
        }
        int command = packet[0];
        int sequence = packet[2];
        int[] payload = Arrays.copyOfRange(packet, 4, last);
        // 0x35 and 0x36 carry their packet index in bits 3..6 of the sequence byte
        boolean firstPacket = (sequence >> 3 & 0xF) == 0;
        switch (command) {
            case 0x91:
                answer(sequence, DEVICE_INFO, 0);
                break;
            case 0x90:
                answer(sequence, withLength(VERSION.getBytes()), payload[0]);
                break;
            case 0x1D:
                // mode byte 0x10 is mode 1
                answer(sequence, new int[]{9, 0, 0, 0, 0x10, 0, 0, 0, 0, BATTERY}, 0);
                break;
            case 0xB0:
                answer(sequence, KEY_LISTS.get(payload[1]), payload[0]);
                break;
            case 0xB1:
            case 0xB2:
            case 0xB3:
            case 0xB4:
            case 0xB6:
                answer(sequence, settings.get(command), payload[0]);
                break;
            case 0xB5:
                answer(sequence, macros.getOrDefault(payload[1], blank(0)), payload[0]);
                break;
            case 0x31:
            case 0x32:
            case 0x33:
            case 0x34:
                settings.put(command + 0x80, payload);
                answer(sequence, blank(0), 0);
                break;
            case 0x35:
                macros.put(packet[1] >> 5, firstPacket ? payload : join(macros.get(packet[1] >> 5), payload));
                answer(sequence, blank(0), 0);
                break;
            case 0x36:
                settings.put(0xB6, firstPacket ? payload : join(settings.get(0xB6), payload));
                answer(sequence, blank(0), 0);
                break;
            case 0x37:
                firmware = join(firmware, payload);
                answer(sequence, blank(0), 0);
                break;
            case 0x16:
                answer(sequence, blank(0), 0);
                break;
            default:
                break;
        }
    }

    /** Sends frame number index of data: 15 bytes a frame, so no frame passes 20 bytes. */
    private void answer(int sequence, int[] data, int index) {
        int from = index * 15;
        if (from >= data.length) {
            return;
        }
        send(25, sequence, Arrays.copyOfRange(data, from, Math.min(from + 15, data.length)));
    }

    private void send(int command, int sequence, int[] payload) {
        int[] frame = new int[payload.length + 5];
        frame[0] = command;
        frame[1] = frame.length;
        frame[2] = sequence;
        frame[3] = tables.nextRandomByte();
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = tables.checksum(Arrays.copyOf(frame, frame.length - 1));
        handler.postDelayed(() -> notifyApp(frame), 5L);
    }

    private void notifyApp(int[] frame) {
        byte[] wire = scramble(frame);
        notifying.setValue(wire);
        app.onCharacteristicChanged(gatt, notifying, wire);
    }

    /** The scrambling of BleManager's write runnable. */
    private byte[] scramble(int[] plain) {
        int last = plain.length - 1;
        int key = plain[2] + plain[3];
        byte[] wire = new byte[plain.length];
        wire[0] = (byte) (plain[0] ^ (key - 154));
        wire[1] = (byte) (plain[1] ^ (key + 155));
        wire[2] = (byte) (plain[2] - 173 ^ plain[3]);
        wire[3] = (byte) (plain[3] + 191 ^ 219);
        for (int i = 4; i < last; i++) {
            wire[i] = (byte) (plain[i] ^ (key - tables.paramTable[i - 4]));
        }
        wire[last] = (byte) plain[last];
        int seed = (wire[3] & 2) != 0 ? 20 : 0;
        for (int i = 0; i < wire.length; i++) {
            wire[i] ^= tables.seedTable[seed + i];
        }
        return wire;
    }

    /** The inverse of scramble, as onCharacteristicChanged does it. */
    private int[] unscramble(byte[] wire) {
        int seed = ((wire[3] ^ tables.seedTable[3]) & 2) != 0 ? 20 : 0;
        int[] plain = new int[wire.length];
        for (int i = 0; i < wire.length; i++) {
            plain[i] = (wire[i] ^ tables.seedTable[seed + i]) & 0xFF;
        }
        plain[3] = ((plain[3] ^ 219) - 191) & 0xFF;
        plain[2] = ((plain[2] ^ plain[3]) + 173) & 0xFF;
        int key = plain[2] + plain[3];
        plain[0] = (plain[0] ^ (key - 154)) & 0xFF;
        plain[1] = (plain[1] ^ (key + 155)) & 0xFF;
        for (int i = 4; i < wire.length - 1; i++) {
            plain[i] = (plain[i] ^ (key - tables.paramTable[i - 4])) & 0xFF;
        }
        return plain;
    }

    private static int[] blank(int length) {
        int[] data = new int[length + 1];
        data[0] = length;
        return data;
    }

    private static int[] withLength(byte[] bytes) {
        int[] data = blank(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            data[i + 1] = bytes[i] & 0xFF;
        }
        return data;
    }

    private static int[] join(int[] first, int[] second) {
        int[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
