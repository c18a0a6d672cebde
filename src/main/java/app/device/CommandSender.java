/*
 * Builds command packets for the connected BLE device, queues them on BleManager, and keeps a
 * repeating heartbeat running. Each send method takes a sequence number and a random byte from
 * PacketBuilder. It lays out the command code, length, sequence, random byte and parameters,
 * appends the checksum and enqueues the bytes. Most send methods first drop any queued packet with
 * the same command code, and its CommandDispatcher entry, while that command's counter is zero, so
 * only the newest request waits. The counters and flags are public fields shared with other
 * classes, and the heartbeat reads running, targetMode and retryMode on every tick.
 */
package app.device;

import android.os.Handler;

import util.StatusChecker;

import java.util.ArrayList;
import java.util.HashMap;

public class CommandSender {

    public static CommandSender instance;
    /**
     * Creates the single instance on the first call. The constructor builds a Handler and starts
     * the heartbeat at once, so that first call must come from a thread that has a Looper.
     */
    public static CommandSender getInstance() {
        if (instance == null) {
            synchronized (CommandSender.class) {
                if (instance == null) {
                    instance = new CommandSender();
                }
            }
        }
        return instance;
    }

    public int macroIndex;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so heartbeatTask
     * always runs on that thread.
     */
    public final Handler handler = new Handler();

    /**
     * Field initialisers such as handler, heartbeatTask and retryMode run before this body, so
     * they already exist when reset() and scheduleHeartbeat() use them. Because reset() runs here,
     * creating this object also initialises BleManager and replaces the dispatcher's command map.
     */
    public CommandSender()  {
        reset();
        pending = new ArrayList<>();
        // Clearing any posted copy first leaves exactly one heartbeat scheduled on the handler.
        handler.removeCallbacks(heartbeatTask);
        scheduleHeartbeat();
    }

    /**
     * On each tick, nothing is sent unless running is true and BleManager reports a connection.
     * Profile type 2 gets a mode packet for targetMode. Other profiles get a query for retryMode
     * while StatusChecker is available. Otherwise retryMode drops to 0 and a plain query is sent,
     * so later ticks keep sending action-0 queries until retryMode is set again.
     */
    public final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (running && BleManager.getInstance().isConnected()) {
                if (BleManager.getInstance().deviceInfo.profileType == 2) {
                    BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildModePacket(targetMode));
                } else {
                    // StatusChecker is created here on first use, with the same double-checked
                    // locking as the singletons.
                    if (StatusChecker.instance == null) {
                        synchronized (StatusChecker.class) {
                            if (StatusChecker.instance == null) {
                                StatusChecker.instance = new StatusChecker();
                            }
                        }
                    }
                    if (StatusChecker.instance.isAvailable()) {

                        BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildQueryPacket(retryMode));
                    } else {
                        retryMode = 0;
                        BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildQueryPacket(0));
                    }
                }
            }
            // The task reposts itself on every tick, whether or not anything was sent, so the 750
            // ms loop only stops if heartbeatTask is removed from handler.
            scheduleHeartbeat();
        }
    };
    public boolean running;
    public boolean paused;
    public boolean useBinaryPayload;
    public int targetMode;
    /**
     * Starts at 4, so queries sent while StatusChecker is available use the brand-adjusted variant
     * of buildQueryPacket until retryMode changes.
     */
    public int retryMode = 4;
    public int positionCount;
    public int positionCountD;
    public int modeSettingCount;
    public int levelCount;
    public int modeCount;
    public int timedCount;
    public int tiltCount;
    public int statusCount;
    public int angleCount;
    public int resetCount;
    public int speedCount;
    public int otaPacketCount = 0;
    public int otaAckCount = 0;
    public int macroPacketCount = 0;
    public int macroAckCount = 0;
    public int keyChangePacketCount = 0;
    public int keyChangeAckCount = 0;
    public int logIndex;
    public int syncStart;
    public int syncEnd;
    public int trackIndex;
    public int eventIndex;
    public int historyStart;
    public int historyEnd;
    public int historyIndex;
    public int rangeStart;
    public int rangeEnd;
    public int totalCount;
    public int receivedCount;
    public int settingIndex;
    public int errorIndex;
    public boolean syncing;
    public boolean syncFinished;
    public ArrayList<?> pending;

    /**
     * Zeroes the per-command counters, replaces the dispatcher's command map and reinitialises
     * BleManager. running, paused, retryMode, targetMode and the packet and ack counters keep their
     * values.
     */
    public void reset() {
        statusCount = 0;
        CommandDispatcher.getInstance().pendingCommands = new HashMap<>();
        BleManager.getInstance().init();
        positionCount = 0;
        speedCount = 0;
        timedCount = 0;
        positionCountD = 0;
        tiltCount = 0;
        modeSettingCount = 0;
        modeCount = 0;
        levelCount = 0;
        resetCount = 0;
        angleCount = 0;
    }

    /**
     * Zeroes the packet and ack counters of the multi-packet writes, which reset() leaves alone.
     */
    public void resetProgress() {
        otaPacketCount = 0;
        otaAckCount = 0;
        macroPacketCount = 0;
        macroAckCount = 0;
        keyChangePacketCount = 0;
        keyChangeAckCount = 0;
    }

    /**
     * Sends code 182 with one parameter. lengthOf gives 6, which equals the full packet size: four
     * header values, one parameter and the checksum.
     */
    public void sendTimedCommand(int type) {
        // While modeCount, the retry counter of 0xB6 replies, is 0, any queued 182 packet and its
        // dispatcher entry are dropped before the new packet is queued.
        if (modeCount == 0) {
            BleManager.getInstance().removeQueuedCommand(182);
            CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(182));
        }
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder builder = PacketBuilder.getInstance();
        bleManager.enqueue(builder.toBytes(builder.appendChecksum(new int[]{182, builder.lengthOf(new int[]{type}), builder.nextSequence(), builder.nextRandomByte(), type})));
    }

    /**
     * Code 176 with two parameters, giving length 7.
     */
    public void sendPosition(int param1, int param2) {
        if (positionCount == 0) {
            BleManager.getInstance().removeQueuedCommand(176);
            CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(176));
        }
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder builder = PacketBuilder.getInstance();
        int[] params = {param1, param2};
        // The sequence is drawn and stored before the array is built, so positionSequence equals
        // byte 2 of the packet that is sent.
        builder.positionSequence = builder.nextSequence();
        bleManager.enqueue(builder.toBytes(builder.appendChecksum(new int[]{176, builder.lengthOf(params), builder.positionSequence, builder.nextRandomByte(), param1, param2})));
    }

    public final void scheduleHeartbeat() {
        handler.postDelayed(heartbeatTask, 750L);
    }

    /**
     * Uses the same code 176 as sendPosition but is gated by positionCountD and records
     * offsetSequence. Clearing 176 here also drops queued packets from the other methods that send
     * 176.
     */
    public void sendOffsetPosition(int param1, int param2) {
        if (positionCountD == 0) {
            BleManager.getInstance().removeQueuedCommand(176);
            CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(176));
        }
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder builder = PacketBuilder.getInstance();
        int[] params = {param1, param2};
        builder.offsetSequence = builder.nextSequence();
        bleManager.enqueue(builder.toBytes(builder.appendChecksum(new int[]{176, builder.lengthOf(params), builder.offsetSequence, builder.nextRandomByte(), param1, param2})));
    }

    /**
     * Records speedSequence for this packet.
     */
    public void sendSpeedPosition(int param1, int param2) {
        // A zero first parameter clears queued 176 packets even when positionCount is nonzero.
        if (positionCount == 0 || param1 == 0) {
            BleManager.getInstance().removeQueuedCommand(176);
            CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(176));

        }
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder builder = PacketBuilder.getInstance();
        int[] params = {param1, param2};
        builder.speedSequence = builder.nextSequence();
        bleManager.enqueue(builder.toBytes(builder.appendChecksum(new int[]{176, builder.lengthOf(params), builder.speedSequence, builder.nextRandomByte(), param1, param2})));
    }

    /**
     * Code 147 with a single parameter, so the packet is 6 bytes.
     */
    public void sendLevelCommand(int param1) {
        if (levelCount == 0) {
            BleManager.getInstance().removeQueuedCommand(147);
            CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(147));

        }
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder builder = PacketBuilder.getInstance();
        bleManager.enqueue(builder.toBytes(builder.appendChecksum(new int[]{147, builder.lengthOf(new int[]{param1}), builder.nextSequence(), builder.nextRandomByte(), param1})));
    }

    /**
     * Sends code 176 and records angleSequence. The clearing step is gated by levelCount.
     */
    public void sendAnglePosition(int param1, int param2) {
        if (levelCount == 0) {
            BleManager.getInstance().removeQueuedCommand(176);
            CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(176));
        }
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder builder = PacketBuilder.getInstance();
        int[] params = {param1, param2};
        builder.angleSequence = builder.nextSequence();
        bleManager.enqueue(builder.toBytes(builder.appendChecksum(new int[]{176, builder.lengthOf(params), builder.angleSequence, builder.nextRandomByte(), param1, param2})));
    }

    /**
     * 0xB7 is 183. This packet has one parameter and is gated by modeSettingCount.
     */
    public void sendModeSetting(int param1) {
        if (modeSettingCount == 0) {
            BleManager.getInstance().removeQueuedCommand(0xB7);
            CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(0xB7));
        }
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder builder = PacketBuilder.getInstance();
        bleManager.enqueue(builder.toBytes(builder.appendChecksum(new int[]{0xB7, builder.lengthOf(new int[]{param1}), builder.nextSequence(), builder.nextRandomByte(), param1})));
    }

    /**
     * 0xB0 equals 176, the same code the position methods send. A zero tiltCount therefore also
     * removes their queued packets.
     */
    public void sendTiltPosition(int param1, int param2) {
        if (tiltCount == 0) {

            BleManager.getInstance().removeQueuedCommand(0xB0);
            CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(0xB0));
        }
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder builder = PacketBuilder.getInstance();
        int[] params = {param1, param2};
        builder.tiltSequence = builder.nextSequence();
        bleManager.enqueue(builder.toBytes(builder.appendChecksum(new int[]{0xB0, builder.lengthOf(params), builder.tiltSequence, builder.nextRandomByte(), param1, param2})));
    }

    /**
     * Code 144, gated by statusCount, which reset() sets back to zero.
     */
    public void sendLockState(int param1) {
        if (statusCount == 0) {
            BleManager.getInstance().removeQueuedCommand(144);
            CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(144));
        }
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder builder = PacketBuilder.getInstance();
        bleManager.enqueue(builder.toBytes(builder.appendChecksum(new int[]{144, builder.lengthOf(new int[]{param1}), builder.nextSequence(), builder.nextRandomByte(), param1})));
    }

    /**
     * Sends code 27 with the fixed values 3, 223, 171 followed by param, so the length is 9.
     * Nothing queued is cleared, so every call adds another packet.
     */
    public void sendConfig(int param1) {
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder builder = PacketBuilder.getInstance();
        bleManager.enqueue(builder.toBytes(builder.appendChecksum(new int[]{27, builder.lengthOf(new int[]{3, 223, 171, param1}), builder.nextSequence(), builder.nextRandomByte(), 3, 223, 171, param1})));
    }

    /**
     * Code 28 with three fixed values, so lengthOf gives 8.
     */
    public void sendStatusRequest() {
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder builder = PacketBuilder.getInstance();
        bleManager.enqueue(builder.toBytes(builder.appendChecksum(new int[]{28, builder.lengthOf(new int[]{2, 223, 172}), builder.nextSequence(), builder.nextRandomByte(), 2, 223, 171})));
    }


    /**
     * value picks the byte pair in buildModePacket, including its brand adjustment for modes other
     * than 1 and 2.
     */
    public void sendRawPacket(int value) {
        BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildModePacket(value));
    }
}
