/*
 * Manages one Bluetooth LE link to a remote device: it opens GATT connections, tracks them, and
 * sends and receives scrambled command packets. connectDevice records the target and posts
 * connectGatt on the handler. gattCallback then discovers services, enables notifications and
 * resets the shared CommandSender and CommandDispatcher state, and on a worker thread it starts
 * the write loop and requests version and device info. Outgoing packets enter writeQueue through
 * enqueue, and writeRunnable reposts itself every 20 ms, masking and writing the head packet;
 * incoming notifications are unmasked, checked against their checksum and passed to
 * CommandDispatcher or the key-test listener. gattByAddress holds links whose services were
 * discovered, gattList holds opened GATT objects not yet removed, and a timeout runnable armed by
 * scheduleTimeout tears down the newest pending link.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.ArrayMap;

import app.model.DeviceInfo;
import app.telemetry.RemoteController;
import listener.BleDataListener;
import listener.BleStatusListener;
import util.BitUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BleManager {
    public Context context;
    public BluetoothAdapter adapter;
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public BleStatusListener listener;
    public DeviceInfo deviceInfo;

    /**
     * Outgoing packets in send order. The head is removed only after writeCharacteristic returns
     * true, so a refused write is retried on the next tick. init replaces this list, which drops
     * anything still unsent.
     */
    public ArrayList<byte[]> writeQueue;
    /**
     * Sent packets keyed by their byte at index 2. An entry is added just before sending and
     * removed when a notification arrives with the same byte at index 2; a later packet with the
     * same key replaces the earlier entry.
     */
    public HashMap<Byte, byte[]> pendingWrites;
    /**
     * Address-to-GATT map that is filled only in onServicesDiscovered; isConnected and
     * isGattConnected treat presence in this map as connected.
     */
    public final ArrayMap<String, BluetoothGatt> gattByAddress = new ArrayMap<>();
    /**
     * Address of the device for which connectGatt was last posted; it stays empty until the first
     * such post.
     */
    public String lastAddress = "";
    /**
     * GATT objects returned by connectGatt and not yet removed. The newest is the last element,
     * and that is the one the timeout and a device switch close.
     */
    public final ArrayList<BluetoothGatt> gattList = new ArrayList<>();

    /**
     * Handler() binds to the Looper of the thread that constructs the manager, so every runnable
     * below runs on that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Send loop: each run writes at most one packet and then reposts itself 20 ms later.
     */
    public final Runnable writeRunnable;
    /**
     * Retry that reconnects to the stored device with userInitiated false, so it neither closes
     * other links nor rearms the timeout.
     */
    public Runnable connectRunnable;
    /**
     * Connection timeout: it tells the listener, closes the newest entry in gattList and cancels
     * any queued retry.
     */
    public Runnable disconnectRunnable;

    public static BleManager instance;

    /**
     * Returns the shared manager and creates it under the class lock on the first call.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * The handler loop is not started here; writeRunnable first runs once afterConnect or enqueue
     * posts it.
     */
    public BleManager() {
        deviceInfo = new DeviceInfo();
        init();
        disconnectRunnable = new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onDeviceConnectTimeout(device);
                }
                // Only the most recently added GATT is closed; earlier entries stay in gattList.
                if (gattList.size() > 0) {
                    BluetoothGatt bluetoothGatt = gattList.get(gattList.size() - 1);
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        removeGatt(bluetoothGatt);
                    }
                }
                cancelPending();
            }
        };
        connectRunnable = new Runnable() {
            @Override
            public void run() {
                connectDevice(context, device, false);
            }
        };
        writeRunnable = new Runnable() {
            @Override
            public void run() {
                // When the queue is empty or no discovered link exists, nothing is sent, but the
                // repost at the end still runs, so the loop keeps polling.
                if (writeQueue.size() > 0 && isConnected()) {
                    byte[] writeData = writeQueue.get(0);
                    if (writeData.length >= 3) {
                        // The packet is recorded before the write so that a reply carrying the
                        // same byte at index 2 can clear it.
                        pendingWrites.put(writeData[2], writeData);
                        BluetoothGattService service;
                        // The service and characteristic UUIDs are read from RemoteController on
                        // every tick, so the loop sends nothing until the service is present in
                        // the discovered GATT.
                        if (gatt != null && (service = gatt.getService(UUID.fromString(RemoteController.getInstance().getServiceUuid()))) != null) {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(RemoteController.getInstance().getNotifyCharacteristicUuid()));
                            if (characteristic != null) {
                                PacketBuilder builder = PacketBuilder.getInstance();
                                // Scramble header and body, then mask the packet with the seed table
                                byte[] encryptedData = new byte[writeData.length];
                                // Bytes 0 to 3 are each combined with the plain bytes 2 and 3.
                                // onCharacteristicChanged reverses this in the opposite order,
                                // recovering byte 3 first and then bytes 2, 1 and 0.
                                encryptedData[0] = (byte) (writeData[0] ^ (writeData[2] + writeData[3] - 154));
                                encryptedData[1] = (byte) (writeData[1] ^ (writeData[2] + writeData[3] + 155));
                                encryptedData[2] = (byte) (writeData[2] - 173 ^ writeData[3]);
                                encryptedData[3] = (byte) (writeData[3] + 191 ^ 219);
                                int offset = 4;
                                // Body bytes from index 4 up to the byte before the last are XORed
                                // with a value that uses paramTable[offset - 4]. A 10-byte packet,
                                // for example, scrambles indexes 4 to 8 with paramTable[0] to
                                // paramTable[4].
                                while (offset + 1 < writeData.length) {
                                    encryptedData[offset] = (byte) (writeData[offset] ^ (writeData[2] + writeData[3] - builder.paramTable[offset - 4]));
                                    offset++;
                                }
                                // The last byte, the checksum, is copied unchanged before masking.
                                encryptedData[writeData.length - 1] = writeData[writeData.length - 1];

                                int seedOffset = 0;
                                // Bit 1 (value 2) of the scrambled byte 3 selects seed entries
                                // starting at 20 instead of 0; the receiver tests the same bit
                                // after removing seedTable[3].
                                if ((encryptedData[3] & 2) != 0) {
                                    seedOffset = 20;
                                }
                                // Every byte, the checksum included, is XORed with
                                // seedTable[seedOffset + i], so seedTable needs at least
                                // seedOffset plus the packet length entries.
                                for (int i = 0; i < encryptedData.length; i++) {
                                    encryptedData[i] = (byte) (encryptedData[i] ^ builder.seedTable[seedOffset + i]);
                                }

                                characteristic.setValue(encryptedData);
                                // The head is removed only when the Bluetooth stack accepts the
                                // write; otherwise the same packet goes again 20 ms later.
                                if (gatt.writeCharacteristic(characteristic) && writeQueue.size() >= 1) {
                                    writeQueue.remove(0);
                                }
                            }
                        }
                    }
                }
                handler.postDelayed(writeRunnable, 20L);
            }
        };
    }

    /**
     * Called from the constructor and from every connectDevice call that gets past the adapter and
     * device checks, so each such call discards queued and pending packets.
     */
    public void init() {
        writeQueue = new ArrayList<>();
        pendingWrites = new HashMap<>();
    }

    /**
     * Runs on the worker thread started in onServicesDiscovered. After a 50 ms sleep it posts the
     * write loop on the handler's thread, then asks RemoteController for the version text and the
     * device info.
     */
    private void afterConnect() {
        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.postDelayed(writeRunnable, 20L);
        
        RemoteController.getInstance().requestVersionText();
        RemoteController.getInstance().requestDeviceInfo();
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            super.onConnectionStateChange(bluetoothGatt, status, newState);
            if (bluetoothGatt != null && newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt.discoverServices();
                scheduleTimeout();
            } else if (bluetoothGatt == null || newState != BluetoothProfile.STATE_DISCONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
                handleConnected(BleManager.this, bluetoothGatt);
            } else {
                if (!bluetoothGatt.getDevice().getAddress().equals(device.getAddress())) {
                    disconnectGatt(bluetoothGatt, bluetoothGatt.getDevice());
                    return;
                }
                handleConnected(BleManager.this, bluetoothGatt);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt bluetoothGatt, int status) {
            super.onServicesDiscovered(bluetoothGatt, status);
            cancelPending();
            gattByAddress.put(deviceInfo.address, bluetoothGatt);
            if (listener != null) {
                listener.onDeviceConnected(device);
            }
            
            List<BluetoothGattService> services = bluetoothGatt.getServices();
            // Enables notifications on each characteristic that matches both the service UUID and
            // the write-characteristic UUID, writing the enable value to its descriptor. A
            // characteristic that refuses notification or lacks the descriptor is skipped.
            for (BluetoothGattService service : services) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (RemoteController.getInstance().getServiceUuid().equalsIgnoreCase(service.getUuid().toString()) && RemoteController.getInstance().getWriteCharacteristicUuid().equalsIgnoreCase(characteristic.getUuid().toString())) {
                        if (!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                            continue;
                        }
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(RemoteController.getInstance().getDescriptorUuid()));
                        if (descriptor == null) {
                            continue;
                        }
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        bluetoothGatt.writeDescriptor(descriptor);
                    }
                }
            }
            // Queued packets whose first byte is any of these codes are dropped from the shared
            // instance's queue. The same codes are then removed from the dispatcher's
            // pendingCommands, and Integer.valueOf makes each removal go by value rather than by
            // index.
            CommandSender sessionState = CommandSender.getInstance();
            BleManager.getInstance().removeQueuedCommand(152);
            BleManager.getInstance().removeQueuedCommand(154);
            BleManager.getInstance().removeQueuedCommand(165);
            BleManager.getInstance().removeQueuedCommand(164);
            BleManager.getInstance().removeQueuedCommand(166);
            BleManager.getInstance().removeQueuedCommand(167);
            BleManager.getInstance().removeQueuedCommand(176);
            BleManager.getInstance().removeQueuedCommand(182);
            BleManager.getInstance().removeQueuedCommand(179);
            BleManager.getInstance().removeQueuedCommand(183);
            BleManager.getInstance().removeQueuedCommand(55);
            BleManager.getInstance().removeQueuedCommand(180);
            BleManager.getInstance().removeQueuedCommand(52);
            BleManager.getInstance().removeQueuedCommand(51);
            BleManager.getInstance().removeQueuedCommand(181);
            BleManager.getInstance().removeQueuedCommand(53);
            BleManager.getInstance().removeQueuedCommand(54);
            BleManager.getInstance().removeQueuedCommand(177);
            BleManager.getInstance().removeQueuedCommand(49);
            BleManager.getInstance().removeQueuedCommand(178);
            BleManager.getInstance().removeQueuedCommand(50);
            BleManager.getInstance().removeQueuedCommand(147);
            BleManager.getInstance().removeQueuedCommand(168);
            CommandDispatcher packetManager = CommandDispatcher.getInstance();
            packetManager.pendingCommands.remove(Integer.valueOf(152));
            packetManager.pendingCommands.remove(Integer.valueOf(154));
            packetManager.pendingCommands.remove(Integer.valueOf(165));
            packetManager.pendingCommands.remove(Integer.valueOf(164));
            packetManager.pendingCommands.remove(Integer.valueOf(166));
            packetManager.pendingCommands.remove(Integer.valueOf(167));
            packetManager.pendingCommands.remove(Integer.valueOf(176));
            packetManager.pendingCommands.remove(Integer.valueOf(182));
            packetManager.pendingCommands.remove(Integer.valueOf(179));
            packetManager.pendingCommands.remove(Integer.valueOf(183));
            packetManager.pendingCommands.remove(Integer.valueOf(55));
            packetManager.pendingCommands.remove(Integer.valueOf(180));
            packetManager.pendingCommands.remove(Integer.valueOf(52));
            packetManager.pendingCommands.remove(Integer.valueOf(51));
            packetManager.pendingCommands.remove(Integer.valueOf(181));
            packetManager.pendingCommands.remove(Integer.valueOf(53));
            packetManager.pendingCommands.remove(Integer.valueOf(54));
            packetManager.pendingCommands.remove(Integer.valueOf(177));
            packetManager.pendingCommands.remove(Integer.valueOf(49));
            packetManager.pendingCommands.remove(Integer.valueOf(178));
            packetManager.pendingCommands.remove(Integer.valueOf(50));
            packetManager.pendingCommands.remove(Integer.valueOf(147));
            packetManager.pendingCommands.remove(Integer.valueOf(168));
            // Resets the session counters, lists and sync flags so that data from an earlier link
            // is not mixed with the new one.
            sessionState.pending.clear();
            sessionState.resetProgress();
            sessionState.statusCount = 0;
            packetManager.statusList.clear();
            sessionState.logIndex = 0;
            packetManager.logList.clear();
            sessionState.syncStart = 0;
            sessionState.syncEnd = 0;
            sessionState.trackIndex = 0;
            packetManager.trackList.clear();
            packetManager.trackTimeList.clear();
            packetManager.speedList.clear();
            packetManager.speedTimeList.clear();
            sessionState.speedCount = 0;
            packetManager.eventList.clear();
            sessionState.eventIndex = 0;
            packetManager.historyList.clear();
            packetManager.historyTimeList.clear();
            sessionState.historyStart = 0;
            sessionState.historyEnd = 0;
            sessionState.historyIndex = 0;
            sessionState.rangeStart = 0;
            sessionState.rangeEnd = 0;
            sessionState.totalCount = 0;
            sessionState.receivedCount = 0;
            sessionState.settingIndex = 0;
            packetManager.settingList.clear();
            sessionState.syncing = false;
            sessionState.syncFinished = false;
            sessionState.errorIndex = 0;
            packetManager.errorList.clear();
            // afterConnect sleeps, so it runs on a new thread instead of blocking the GATT
            // callback thread.
            new Thread(() -> {
                afterConnect();
            }).start();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
            super.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
            super.onCharacteristicWrite(bluetoothGatt, bluetoothGattCharacteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
            super.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
            byte[] responseData = bluetoothGattCharacteristic.getValue();
            // Packets shorter than four bytes are dropped because unscrambling the header needs
            // bytes 0 to 3.
            if (responseData == null || responseData.length < 4) {
                return;
            }
            PacketBuilder builder = PacketBuilder.getInstance();

            // Remove the seed mask, then undo the header and body scrambling
            int length = responseData.length;
            byte[] decryptedData = new byte[length];
            int seedOffset = ((responseData[3] ^ builder.seedTable[3]) & 2) != 0 ? 20 : 0;
            // Bounds check: seedTable must cover seedOffset + length, and the body loop reads
            // paramTable up to index length - 6. A 20-byte packet, for example, passes only when
            // paramTable holds at least 15 entries.
            if (seedOffset + length > builder.seedTable.length || length - 5 > builder.paramTable.length) {
                return;
            }
            for (int i = 0; i < responseData.length; i++) {
                decryptedData[i] = (byte) (responseData[i] ^ builder.seedTable[seedOffset + i]);
            }
            // The header is undone in reverse order: byte 3 comes first because byte 2 depends on
            // it, and bytes 1 and 0 then use both recovered values.
            byte key3 = (byte) ((decryptedData[3] ^ 219) - 191);
            decryptedData[3] = key3;
            byte key2 = (byte) ((decryptedData[2] ^ key3) + 173);
            decryptedData[2] = key2;
            decryptedData[1] ^= key2 + key3 + 155;
            decryptedData[0] ^= key2 + key3 - 154;
            int offset = 4;
            // The body uses the recovered bytes 2 and 3, as the sender did with its plain bytes.
            while (offset + 1 < length) {
                decryptedData[offset] ^= decryptedData[2] + decryptedData[3] - builder.paramTable[offset - 4];
                offset++;
            }

            CommandDispatcher packetManager = CommandDispatcher.getInstance();
            // Unsigned copies from 0 to 255 are used both for the checksum and for dispatch.
            int[] unsignedData = new int[length];
            for (int i = 0; i < length; i++) {
                unsignedData[i] = decryptedData[i] & 0xff;
            }
            int last = length - 1;
            // The last byte carries the checksum of the rest of the packet
            if (decryptedData[last] == (byte) PacketBuilder.getInstance().checksum(Arrays.copyOfRange(unsignedData, 0, last))) {
                int command = unsignedData[0];
                // Command 25 goes to the dispatcher. Command 31 with more than five bytes goes to
                // the key-test listener unless the packet has at least 20 bytes and byte 6 is 92;
                // every other command is ignored.
                if (command != 25) {
                    if (command == 31 && length > 5 && (length < 20 || unsignedData[6] != 92)) {
                        ArrayList<Integer> values = new ArrayList<>();
                        // The payload runs from index 5 up to but excluding the checksum; an
                        // 8-byte packet, for example, yields indexes 5 and 6.
                        int[] payload = Arrays.copyOfRange(unsignedData, 5, last);
                        for (int value : payload) {
                            values.add(value);
                        }
                        BleDataListener dataListener = packetManager.reportSink;
                        if (dataListener != null) {
                            dataListener.onKeyTestData(values);
                        }
                    }
                } else {
                    packetManager.dispatch(unsignedData);
                }
            }
            // The byte at index 2 is boxed as a Byte, which matches the key put in writeRunnable.
            pendingWrites.remove(decryptedData[2]);
        }
    };

    /**
     * Returns 0 when a new GATT connection is posted. Otherwise it returns -1 with no adapter, -2
     * for a null device, -3 for a null address and -4 if deviceInfo is null. It returns -5 when a
     * discovered link is reused by rediscovering services, and -6 when a GATT for the same address
     * is already open but not yet discovered.
     */
    public synchronized int connectDevice(Context context, BluetoothDevice bluetoothDevice, boolean userInitiated) {
        int result = -1;
        if (userInitiated) {
            this.context = context;
            cancelPending();
            // When the user picks a different device and the last one never finished discovery,
            // the newest pending GATT is closed first.
            if (!lastAddress.equals(bluetoothDevice.getAddress()) && !BitUtils.isBlank(lastAddress) && !isGattConnected(lastAddress) && this.gattList.size() > 0) {
                BluetoothGatt bluetoothGatt = this.gattList.get(this.gattList.size() - 1);
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                    removeGatt(bluetoothGatt);
                }
            }
        }
        if (this.adapter == null) {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (this.adapter == null) {
            result = -1;
        } else if (bluetoothDevice == null) {
            result = -2;
        } else if (bluetoothDevice.getAddress() == null) {
            result = -3;
        } else {
            init();
            if (this.deviceInfo == null) {
                result = -4;
            } else {
                this.device = this.adapter.getRemoteDevice(bluetoothDevice.getAddress());
                this.deviceInfo = new DeviceInfo();
                this.deviceInfo.name = bluetoothDevice.getName();
                this.deviceInfo.address = bluetoothDevice.getAddress();
                if (userInitiated) {
                    // Only user-initiated calls arm the timeout; retries from connectRunnable
                    // leave the timeout that is already running in place.
                    scheduleTimeout();
                }
                if (this.gattByAddress.get(bluetoothDevice.getAddress()) != null) {
                    this.gatt = this.gattByAddress.get(bluetoothDevice.getAddress());
                    // Rediscovery on an existing link triggers onServicesDiscovered again, which
                    // resets the session state and restarts the write loop.
                    Objects.requireNonNull(this.gattByAddress.get(bluetoothDevice.getAddress())).discoverServices();
                    result = -5;
                } else if (BitUtils.isBlank(this.lastAddress) || !this.lastAddress.equals(bluetoothDevice.getAddress()) || !hasGatt(bluetoothDevice)) {
                    int delay;
                    // Addresses that start with RemoteController's second MAC prefix connect after
                    // 50 ms, and other addresses connect on the next handler turn; lastAddress is
                    // set when the connection is posted.
                    if (bluetoothDevice.getAddress().startsWith(RemoteController.getInstance().getMacPrefixSecond())) {
                        delay = 50;
                    } else {
                        delay = 0;
                    }
                    this.handler.postDelayed(() -> connectGatt(context), delay);
                    this.lastAddress = bluetoothDevice.getAddress();
                    return 0;
                } else {
                    result = -6;
                }
            }
        }
        return result;
    }

    /**
     * Scans from the end so that removing an item does not shift indexes still to be visited; the
     * first byte is compared as an unsigned value.
     */
    public void removeQueuedCommand(int cmd) {
        if (writeQueue.size() <= 0) {
            return;
        }
        for (int i = writeQueue.size() - 1; i >= 0; i--) {
            if (cmd == (writeQueue.get(i)[0] & 255)) {
                writeQueue.remove(i);
            }
        }
    }

    /**
     * On API 23 and later the LE transport is requested explicitly. The new GATT goes into
     * gattList only when no discovered link exists for this address.
     */
    private void connectGatt(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.gatt = this.device.connectGatt(ctx, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            this.gatt = this.device.connectGatt(ctx, false, this.gattCallback);
        }
        if (this.gattByAddress.get(this.device.getAddress()) == null) {
            this.gattList.add(this.gatt);
        }
    }

    /**
     * Handles failed or dropped connections. If the device still has a discovered link, it resets
     * deviceInfo and disconnects through disconnectGatt, which notifies the listener. Otherwise it
     * closes the GATT and schedules a retry in 100 ms, replacing any retry already queued.
     */
    public static void handleConnected(BleManager bleManager, BluetoothGatt bluetoothGatt) {
        bleManager.removeGatt(bluetoothGatt);
        if (bleManager.isGattConnected(bleManager.device.getAddress())) {
            if (bleManager.isGattConnected(bleManager.device.getAddress())) {
                bleManager.deviceInfo = new DeviceInfo();
            }
            bleManager.disconnectGatt(bluetoothGatt, bleManager.device);
            return;
        }
        // The failed connection is closed before the next attempt opens another
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        if (bleManager.connectRunnable != null) {
            bleManager.handler.removeCallbacks(bleManager.connectRunnable);
        }
        bleManager.handler.postDelayed(bleManager.connectRunnable, 100);
    }


    /**
     * Removes the discovered link, and clears CommandSender.running and notifies the listener only
     * when a listener is set. It then refreshes and closes the GATT, logging any exception, and
     * drops it from gattList.
     */
    public final void disconnectGatt(BluetoothGatt bluetoothGatt, BluetoothDevice bluetoothDevice) {
        if (this.gattByAddress.get(bluetoothDevice.getAddress()) != null) {
            this.gattByAddress.remove(bluetoothGatt.getDevice().getAddress());
            if (this.listener != null) {
                CommandSender.getInstance().running = false;

                this.listener.onDeviceDisconnected(bluetoothDevice);
            }
        }
        if (bluetoothGatt != null) {
            try {
                refreshGatt(bluetoothGatt);
                bluetoothGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeGatt(bluetoothGatt);
        }
    }

    /**
     * Resets the loop timer so that the next send tick comes 20 ms after the latest enqueue; while
     * writeQueue is null the packet is dropped.
     */
    public void enqueue(byte[] packet) {
        this.handler.removeCallbacks(this.writeRunnable);
        this.handler.postDelayed(this.writeRunnable, 20L);
        if (this.writeQueue != null) {
            this.writeQueue.add(packet);
        }
    }

    /**
     * True only after service discovery has registered the current device, not merely after the
     * GATT reports that it is connected.
     */
    public boolean isConnected() {
        if (this.device == null) {
            return false;
        }
        return this.gattByAddress.get(this.device.getAddress()) != null;
    }

    /**
     * Scans gattList linearly and compares each GATT's device address with the given device.
     */
    public final boolean hasGatt(BluetoothDevice bluetoothDevice) {
        if (this.gattList.size() <= 0) {
            return false;
        }
        Iterator<BluetoothGatt> it = this.gattList.iterator();
        while (it.hasNext()) {
            if (it.next().getDevice().getAddress().equals(bluetoothDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a blank address; otherwise it checks for a discovered link.
     */
    public boolean isGattConnected(String address) {
        if (BitUtils.isBlank(address)) {
            return false;
        }
        return this.gattByAddress.get(address) != null;
    }

    public final void removeGatt(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return;
        }
        this.gattList.remove(bluetoothGatt);
    }

    /**
     * Calls BluetoothGatt's non-public refresh method by reflection and returns false if the
     * lookup or the call throws.
     */
    public static boolean refreshGatt(BluetoothGatt bluetoothGatt) {
        boolean refreshed = false;
        try {
            Method method = BluetoothGatt.class.getMethod("refresh");
            if (method != null) {
                method.setAccessible(true);
                refreshed = (Boolean) method.invoke(bluetoothGatt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return refreshed;
    }

    /**
     * Replaces any armed timeout with a new one, delayed by RemoteController's connect timeout in
     * milliseconds.
     */
    public final void scheduleTimeout() {
        if (this.disconnectRunnable != null) {
            this.handler.removeCallbacks(this.disconnectRunnable);
        }
        this.handler.postDelayed(this.disconnectRunnable, RemoteController.getInstance().getConnectTimeout());
    }

    /**
     * Cancels both the timeout and any queued retry, so neither can fire after a connection
     * succeeds or a new attempt starts.
     */
    public final void cancelPending() {
        if (this.disconnectRunnable != null) {
            this.handler.removeCallbacks(this.disconnectRunnable);
        }
        if (this.connectRunnable != null) {
            this.handler.removeCallbacks(this.connectRunnable);
        }
    }

}
