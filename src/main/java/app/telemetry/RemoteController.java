/*
 * Singleton front end that turns app requests into command packets for the connected Bluetooth LE
 * device: list and data reads, JSON-driven config writes, macro and key-change uploads, session
 * start and stop. Most methods first set a stage value on CommandSender through setStage, zero a
 * CommandSender counter and empty the CommandDispatcher list that collects replies, then build a
 * frame with PacketBuilder and enqueue it on BleManager. Multi-packet writes split their payload
 * into chunks of at most 15 values, numbered from 0, and record the packet count on CommandSender.
 * Single-frame config writes share one layout: command value, lengthOf the config, frameHeader of
 * four zero flag bits, a random byte and the config values, finished by appendChecksum and
 * toBytes. The fixed UUIDs, timeout and address prefixes are exposed through getters.
 */
package app.telemetry;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.device.BleManager;
import app.device.CommandDispatcher;
import app.device.CommandSender;
import app.device.PacketBuilder;
import util.BitUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteController {
    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully
     * constructed object and not a partly published reference.
     */
    private static volatile RemoteController instance;

    private RemoteController() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the outer check from each creating one.
     */
    public static RemoteController getInstance() {
        if (instance == null) {
            synchronized (RemoteController.class) {
                if (instance == null) {
                    instance = new RemoteController();
                }
            }
        }
        return instance;
    }

    public String getServiceUuid() {
		return serviceUuid;
    }

    public int getConnectTimeout() {
		return connectTimeout;
    }

    public String getMacPrefixSecond() {
		return macPrefixSecond;
    }

    private final String macPrefixFirst = "98:B6:E9:";
    private final String macPrefixSecond = "98:B6:ED:";
    private final String macPrefixThird = "98:B6:EC:";
    private final int connectTimeout = 10000;
    private final String serviceUuid = "d7f010e0-660d-46e9-96c3-19c4148bdab5";
    private final String notifyCharacteristicUuid = "d7f010e1-660d-46e9-96c3-19c4148bdab5";
    private final String writeCharacteristicUuid = "d7f010e2-660d-46e9-96c3-19c4148bdab5";
    private final String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Order matters here: stage 6 is set and the heartbeat flag is cleared before raw packet 6 and
     * the status request are queued, so no later heartbeat run sees the running flag still set.
     */
    public void finishSession() {
        this.setStage(6);
        this.stopHeartbeat();
        CommandSender.getInstance().sendRawPacket(6);
        CommandSender.getInstance().sendStatusRequest();
    }

    /**
     * Enqueues the packet from buildHeartbeatPacket directly, without changing the stage, counters
     * or dispatcher lists.
     */
    public void requestDeviceInfo() {
        CommandSender.getInstance();
        BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildHeartbeatPacket());
    }

    /**
     * Each list read sets stage 2, zeroes one counter and empties its dispatcher list, then
     * requests the first item, index 0.
     */
    public void readAfterKeyChangeList() {
        this.setStage(2);
        CommandSender.getInstance().modeCount = 0;
        CommandDispatcher.getInstance().rawValues.clear();
        CommandSender.getInstance().sendTimedCommand(0);
    }

    /**
     * The same pattern as the key-change-after read, using positionCount and defaultValues; the
     * second argument of the first request differs per list (3 here, 5 for macros, 4 for turbo).
     */
    public void readBeforeKeyChangeList() {
        this.setStage(2);
        CommandSender.getInstance().positionCount = 0;
        CommandDispatcher.getInstance().defaultValues.clear();
        CommandSender.getInstance().sendSpeedPosition(0, 3);
    }

    public void readSupportMacroList() {
        this.setStage(2);
        CommandSender.getInstance().levelCount = 0;
        CommandDispatcher.getInstance().enabledKeys.clear();
        CommandSender.getInstance().sendAnglePosition(0, 5);
    }

    /**
     * The turbo list needs two dispatcher lists emptied before its first request at index 0.
     */
    public void readSupportTurboList() {
        this.setStage(2);
        CommandSender.getInstance().positionCountD = 0;
        CommandDispatcher dispatcher = CommandDispatcher.getInstance();
        dispatcher.rockerValues.clear();
        dispatcher.rockerValuesAlt.clear();
        CommandSender.getInstance().sendOffsetPosition(0, 4);
    }

    /**
     * Reads one macro: both macro reply lists are emptied and macroIndex is stored on the sender.
     * Any command 181 still in the BleManager queue or in the dispatcher's pending set is dropped
     * before a fresh pair packet is enqueued for item 0 of that macro.
     */
    public void readMacroData(int macroIndex) {
        this.setStage(2);

        CommandSender.getInstance().speedCount = 0;
        CommandDispatcher dispatcher = CommandDispatcher.getInstance();
        dispatcher.macroSteps.clear();
        dispatcher.macroHeader.clear();
        CommandSender sender = CommandSender.getInstance();
        sender.macroIndex = macroIndex;
        sender.speedCount = 0;
        BleManager.getInstance().removeQueuedCommand(181);
        CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(181));
        BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildPairPacket(sender.speedCount, macroIndex));
    }

    /**
     * Uploads the key mapping only when it differs from the previous one. The comparison runs only
     * if both lists are non-empty, and it walks current's indices into previous, so previous must
     * be at least as long as current. If either list is empty, or nothing differs, a single packet
     * is sent. Example: previous [1,2,3] and current [1,5,3] make pending [3,0,5,0], sent as
     * packet 0.
     */
    public void writeKeyChangeData(ArrayList<Integer> previous, ArrayList<Integer> current) {
        CommandSender sender = CommandSender.getInstance();
        sender.keyChangePacketCount = 0;
        sender.keyChangeAckCount = 0;
        boolean changed = false;
        if (previous.size() > 0 && current.size() > 0) {
            for (int index = 0; index < current.size(); index++) {
                if (!Objects.equals(previous.get(index), current.get(index))) {
                    changed = true;
                    break;
                }
            }
        }

        // Packets for the count and the entries: 20 entries give 20 / 15 + 1 = 2. The pending
        // list then holds 21 values, sent as 15 + 6.
        sender.keyChangePacketCount = current.size() / 15 + 1;
        sender.keyChangeAckCount = 0;
        if (changed) {
            // first value is the count, unchanged entries are sent as 0
            ArrayList<Integer> pending = new ArrayList<>();
            pending.add(current.size());

            for (int index = 0; index < current.size(); index++) {
                pending.add(Objects.equals(current.get(index), previous.get(index)) ? Integer.valueOf(0) : current.get(index));
            }

            // Starts at -1 because it is incremented before each send, so the first packet is
            // numbered 0.
            int packetIndex = -1;

            while (pending.size() > 0) {
                int size = pending.size();
                packetIndex++;
                if (size >= 15) {
                    int[] chunk = new int[15];

                    for (int position = 0; position < 15; position++) {
                        chunk[position] = pending.get(position);
                    }

                    BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildWritePacket(chunk, packetIndex));
                    // Removing the sent head of the list is what ends the loop once every value
                    // has gone out.
                    pending.subList(0, 15).clear();
                } else {
                    int chunkSize = pending.size();
                    int[] chunk = new int[chunkSize];

                    for (int position = 0; position < pending.size(); position++) {
                        chunk[position] = pending.get(position);
                    }

                    BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildWritePacket(chunk, packetIndex));
                    pending.subList(0, chunkSize).clear();
                }
            }
        } else {
            // With no change, the packet count is forced to 1 and a one-element array holding 0 is
            // sent as packet 0.
            sender.keyChangePacketCount = 1;
            BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildWritePacket(new int[1], 0));
        }
    }

    /**
     * Builds the read frame by hand: command 179, the length of a one-value payload, the next
     * sequence value, a random byte and payload 0. Any queued or pending 179 is removed first so
     * that only the new request remains.
     */
    public void readMotorData() {
        this.setStage(2);
        CommandSender.getInstance();
        BleManager.getInstance().removeQueuedCommand(179);
        CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(179));
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder packetBuilder = PacketBuilder.getInstance();
        bleManager.enqueue(packetBuilder.toBytes(packetBuilder.appendChecksum(new int[]{179, packetBuilder.lengthOf(new int[]{0}), packetBuilder.nextSequence(), packetBuilder.nextRandomByte(), 0})));
    }

    /**
     * Uploads one macro from JSON. Missing fields default to 0 through optInt. A JSONException is
     * only printed, and the method continues with whatever was parsed, so unparsable text leaves
     * stepNumber 0 and sends the empty macro packet for macroIndex 0.
     */
    public void sendMacroData(String json) {
        CommandSender sender = CommandSender.getInstance();
        sender.macroPacketCount = 0;
        sender.macroAckCount = 0;
        ArrayList<ArrayList<Integer>> steps = new ArrayList<>();
        ArrayList<Integer> stepTimes = new ArrayList<>();
        int macroIndex = 0;
        int cycleTime = 0;
        int burstMode = 0;
        int stepNumber = 0;

        try {
            JSONObject object = new JSONObject(json);
            JSONArray macroData = object.optJSONArray("macroData");
            macroIndex = object.optInt("macroIndex");
            cycleTime = object.optInt("cycleTime");
            burstMode = object.optInt("burstMode");
            stepNumber = object.optInt("stepNumber");
            if (macroData != null) {
                for (int step = 0; step < macroData.length(); step++) {
                    ArrayList<Integer> stepStates = new ArrayList<>();
                    JSONObject stepObject = (JSONObject) macroData.get(step);
                    JSONArray stepStateList = stepObject.optJSONArray("stepStateList");

                    // A step without stepStateList throws NullPointerException here, and a
                    // non-integer state makes the Integer cast below throw ClassCastException;
                    // neither is caught by the JSONException handler.
                    for (int state = 0; state < Objects.requireNonNull(stepStateList).length(); state++) {
                        stepStates.add((Integer) stepStateList.get(state));
                    }

                    steps.add(stepStates);
                    stepTimes.add(stepObject.optInt("stepTime"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sender.macroAckCount = 0;
        ArrayList<Integer> enabledKeys = CommandDispatcher.getInstance().enabledKeys;
        ArrayList<Integer> payload = new ArrayList<>();
        // The default header equals the number of bytes that follow it when steps matches
        // stepNumber: 3 steps give 3 * 5 + 2 = 17, that is 2 cycle bytes plus 5 bytes per step.
        int header = stepNumber * 5 + 2;
        // The cycle time is divided by 5 into a 12-bit field: the low 8 bits form cycleLow, and
        // the top 4 bits follow the burstMode digit and three zeros in cycleHigh. Example: 2000 /
        // 5 = 400 = 0001 1001 0000 gives cycleLow 144, and with burstMode 1 gives cycleHigh 1000
        // 0001 = 129. burstMode is joined as a decimal digit, so a value other than 0 or 1 makes
        // parseInt throw NumberFormatException.
        String cycleBits = BitUtils.toBinary(cycleTime / 5, 12);
        int cycleLow = Integer.parseInt(cycleBits.substring(4, 12), 2);
        String modeBits = burstMode + "000";
        int cycleHigh = Integer.parseInt(modeBits + cycleBits.substring(0, 4), 2);
        if (CommandSender.instance.useBinaryPayload) {
            // the step number takes 9 bits, its highest bit moves into the mode byte
            String stepBits = BitUtils.toBinary(stepNumber, 9);
            // Example: stepNumber 300 = 1 0010 1100 gives header 0010 1100 = 44, and its top bit 1
            // becomes the second bit of the mode byte.
            header = Integer.parseInt(stepBits.substring(1, 9), 2);
            String extendedModeBits = burstMode + stepBits.substring(0, 1) + "00";
            cycleHigh = Integer.parseInt(extendedModeBits + cycleBits.substring(0, 4), 2);
        }

        payload.add(header);
        payload.add(cycleLow);
        payload.add(cycleHigh);

        for (int step = 0; step < steps.size(); step++) {
            ArrayList<Integer> stepStates = steps.get(step);
            StringBuilder stateBits = new StringBuilder();

            // Bit layout follows the order of the dispatcher's enabledKeys, the list that
            // readSupportMacroList empties. Each key's bits are prepended, so the first key ends
            // up in the lowest bits. stepStates needs at least as many entries as enabledKeys.
            for (int key = 0; key < enabledKeys.size(); key++) {
                int keyCode = enabledKeys.get(key);
                String bits = "0";
                if (keyCode != 18 && keyCode != 19) {
                    if (stepStates.get(key) == 1) {
                        bits = "1";
                    }
                } else {
                    // keys 18 and 19 carry a 4-bit value instead of a single bit
                    bits = stepStates.get(key) == 0 ? "1000"
                            : "0" + BitUtils.padLeft(Integer.toBinaryString(stepStates.get(key) - 1), 3);
                }

                stateBits.insert(0, bits);
            }

            // Padding to 24 bits lets the three fixed 8-bit substrings below split the states into
            // low, middle and high bytes.
            if (stateBits.length() < 24) {
                stateBits = new StringBuilder(BitUtils.padLeft(stateBits.toString(), 24));
            }

            int stateLow = Integer.parseInt(stateBits.substring(16, 24), 2);
            int stateMid = Integer.parseInt(stateBits.substring(8, 16), 2);
            int stateHigh = Integer.parseInt(stateBits.substring(0, 8), 2);
            // The step time is divided by 5 into 16 bits and sent low byte first: 1000 gives 200,
            // so timeLow is 200 and timeHigh is 0.
            String timeBits = BitUtils.padLeft(Integer.toBinaryString(stepTimes.get(step) / 5), 16);
            int timeLow = Integer.parseInt(timeBits.substring(8, 16), 2);
            int timeHigh = Integer.parseInt(timeBits.substring(0, 8), 2);
            payload.add(stateLow);
            payload.add(stateMid);
            payload.add(stateHigh);
            payload.add(timeLow);
            payload.add(timeHigh);
        }

        // Ceiling of payload size / 15: 3 steps make 3 + 15 = 18 bytes, so 2 packets of 15 and 3.
        // Unlike writeKeyChangeData, an exact multiple of 15 adds no extra packet.
        if (payload.size() % 15 == 0) {
            sender.macroPacketCount = payload.size() / 15;
        } else {
            sender.macroPacketCount = payload.size() / 15 + 1;
        }

        // stepNumber 0 overrides any steps parsed from JSON: one packet goes out, holding three
        // zeros in binary-payload mode and a single 0 otherwise.
        if (stepNumber == 0) {
            sender.macroPacketCount = 1;
            int[] emptyData = {0};
            int[] data = CommandSender.instance.useBinaryPayload ? new int[]{0, 0, 0} : emptyData;
            BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildSendPacket(data, 0, macroIndex));
        } else {
            int packetIndex = -1;

            // Same 15-byte chunking as writeKeyChangeData. Each packet carries macroIndex and a
            // packetIndex counted from 0.
            while (payload.size() > 0) {
                if (payload.size() >= 15) {
                    int[] chunk = new int[15];

                    for (int position = 0; position < 15; position++) {
                        chunk[position] = payload.get(position);
                    }

                    packetIndex++;
                    BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildSendPacket(chunk, packetIndex, macroIndex));
                    payload.subList(0, 15).clear();
                } else {
                    int size = payload.size();
                    int[] chunk = new int[size];

                    for (int position = 0; position < size; position++) {
                        chunk[position] = payload.get(position);
                    }

                    packetIndex++;
                    BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildSendPacket(chunk, packetIndex, macroIndex));
                    payload.subList(0, size).clear();
                }
            }
        }
    }

    public void readTurboData() {
        this.setStage(2);
        CommandSender.getInstance();
        CommandDispatcher dispatcher = CommandDispatcher.getInstance();
        dispatcher.stateBits1.clear();
        dispatcher.stateBits2.clear();
        // Same pattern as the motor read, with command 180, after the two state lists are
        // emptied.
        BleManager.getInstance().removeQueuedCommand(180);
        CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(180));
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder packetBuilder = PacketBuilder.getInstance();
        bleManager.enqueue(packetBuilder.toBytes(packetBuilder.appendChecksum(new int[]{180, packetBuilder.lengthOf(new int[]{0}), packetBuilder.nextSequence(), packetBuilder.nextRandomByte(), 0})));
    }

    /**
     * Zeroes resetCount on the sender before asking for lock state 0.
     */
    public void requestVersionText() {
        CommandSender.getInstance().resetCount = 0;
        CommandSender.getInstance().sendLockState(0);
    }

    /**
     * Same hand-built read frame as readMotorData, using command 177.
     */
    public void readRockerData() {
        this.setStage(2);
        CommandSender.getInstance();
        BleManager.getInstance().removeQueuedCommand(177);
        CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(177));
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder packetBuilder = PacketBuilder.getInstance();
        bleManager.enqueue(packetBuilder.toBytes(packetBuilder.appendChecksum(new int[]{177, packetBuilder.lengthOf(new int[]{0}), packetBuilder.nextSequence(), packetBuilder.nextRandomByte(), 0})));
    }

    /**
     * Same hand-built read frame as readMotorData, using command 178.
     */
    public void readTriggerData() {
        this.setStage(2);
        CommandSender.getInstance();
        BleManager.getInstance().removeQueuedCommand(178);
        CommandDispatcher.getInstance().pendingCommands.remove(Integer.valueOf(178));
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder packetBuilder = PacketBuilder.getInstance();
        bleManager.enqueue(packetBuilder.toBytes(packetBuilder.appendChecksum(new int[]{178, packetBuilder.lengthOf(new int[]{0}), packetBuilder.nextSequence(), packetBuilder.nextRandomByte(), 0})));
    }

    /**
     * Sends both sticks' settings as 15 values: config[0] is 14, the count of values after it.
     * Bytes 7 and 14 hold three flag bits (exchange, Y reverse, X reverse), so exchange 1, Y 0 and
     * X 1 give 00000101 = 5. Both flag bytes take their exchange bit from the same rockerExchange
     * key. On a JSONException, every value not yet filled stays 0 and the frame is still sent.
     */
    public void sendRockerConfig(String json) {
        CommandSender.getInstance();
        int[] config = new int[15];
        config[0] = 14;

        try {
            JSONObject object = new JSONObject(json);
            config[1] = object.optInt("leftRockerMidpointDeadZone");
            config[2] = object.optInt("leftRockerEdgeDeadZone");
            config[3] = object.optInt("leftRockerX1");
            config[4] = object.optInt("leftRockerY1");
            config[5] = object.optInt("leftRockerX2");
            config[6] = object.optInt("leftRockerY2");
            String exchange;
            if (object.optInt("rockerExchange") == 1) {
                exchange = "1";
            } else {
                exchange = "0";
            }

            String yReverse;
            if (object.optInt("leftRockerYReverse") == 1) {
                yReverse = "1";
            } else {
                yReverse = "0";
            }

            String xReverse;
            if (object.optInt("leftRockerXReverse") == 1) {
                xReverse = "1";
            } else {
                xReverse = "0";
            }

            config[7] = Integer.parseInt("00000" + exchange + yReverse + xReverse, 2);
            config[8] = object.optInt("rightRockerMidpointDeadZone");
            config[9] = object.optInt("rightRockerEdgeDeadZone");
            config[10] = object.optInt("rightRockerX1");
            config[11] = object.optInt("rightRockerY1");
            config[12] = object.optInt("rightRockerX2");
            config[13] = object.optInt("rightRockerY2");
            if (object.optInt("rockerExchange") == 1) {
                exchange = "1";
            } else {
                exchange = "0";
            }

            if (object.optInt("rightRockerYReverse") == 1) {
                yReverse = "1";
            } else {
                yReverse = "0";
            }

            if (object.optInt("rightRockerXReverse") == 1) {
                xReverse = "1";
            } else {
                xReverse = "0";
            }

            config[14] = Integer.parseInt("00000" + exchange + yReverse + xReverse, 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BleManager bleManager = BleManager.getInstance();
        PacketBuilder packetBuilder = PacketBuilder.getInstance();
        // Config frames put frameHeader of four zero bits where read frames use nextSequence. The
        // array is 4 header values plus 15 config values, and appendChecksum extends it.
        String flags = BitUtils.toBinary(0, 4);
        int[] packet = new int[19];
        packet[0] = 49;
        packet[1] = packetBuilder.lengthOf(config);
        packet[2] = packetBuilder.frameHeader(flags);
        packet[3] = packetBuilder.nextRandomByte();

        for (int index = 0; index < 15; index++) {
            packet[index + 4] = config[index];
        }

        bleManager.enqueue(packetBuilder.toBytes(packetBuilder.appendChecksum(packet)));
    }

    /**
     * Command 22 with a fixed four-value payload, framed the same way as the read requests.
     */
    public void resetFactory() {
        CommandSender.getInstance();
        BleManager bleManager = BleManager.getInstance();
        PacketBuilder packetBuilder = PacketBuilder.getInstance();
        bleManager.enqueue(packetBuilder.toBytes(packetBuilder.appendChecksum(new int[]{22, packetBuilder.lengthOf(new int[]{3, 223, 169, 2}), packetBuilder.nextSequence(), packetBuilder.nextRandomByte(), 3, 223, 169, 2})));
    }

    /**
     * Same frame layout as sendRockerConfig with command 50. Byte 7 carries only the exchange bit,
     * at value 4. Byte 14 adds two reverse bits, read from the rightRockerYReverse and
     * rightRockerXReverse keys as written.
     */
    public void sendTriggerConfig(String json) {
        CommandSender.getInstance();
        int[] config = new int[15];
        config[0] = 14;

        try {
            JSONObject object = new JSONObject(json);
            config[1] = object.optInt("leftTriggerMinDeadZone");
            config[2] = object.optInt("leftTriggerMaxDeadZone");
            config[3] = object.optInt("leftTriggerX1");
            config[4] = object.optInt("leftTriggerY1");
            config[5] = object.optInt("leftTriggerX2");
            config[6] = object.optInt("leftTriggerY2");
            String exchange;
            if (object.optInt("triggerExchange") == 1) {
                exchange = "1";
            } else {
                exchange = "0";
            }

            config[7] = Integer.parseInt("00000" + exchange + "00", 2);
            config[8] = object.optInt("rightTriggerMinDeadZone");
            config[9] = object.optInt("rightTriggerMaxDeadZone");
            config[10] = object.optInt("rightTriggerX1");
            config[11] = object.optInt("rightTriggerY1");
            config[12] = object.optInt("rightTriggerX2");
            config[13] = object.optInt("rightTriggerY2");
            if (object.optInt("triggerExchange") == 1) {
                exchange = "1";
            } else {
                exchange = "0";
            }

            String yReverse;
            if (object.optInt("rightRockerYReverse") == 1) {
                yReverse = "1";
            } else {
                yReverse = "0";
            }

            String xReverse;
            if (object.optInt("rightRockerXReverse") == 1) {
                xReverse = "1";
            } else {
                xReverse = "0";
            }

            config[14] = Integer.parseInt("00000" + exchange + yReverse + xReverse, 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BleManager bleManager = BleManager.getInstance();
        PacketBuilder packetBuilder = PacketBuilder.getInstance();
        String flags = BitUtils.toBinary(0, 4);
        int[] packet = new int[19];
        packet[0] = 50;
        packet[1] = packetBuilder.lengthOf(config);
        packet[2] = packetBuilder.frameHeader(flags);
        packet[3] = packetBuilder.nextRandomByte();

        for (int index = 0; index < 15; index++) {
            packet[index + 4] = config[index];
        }

        bleManager.enqueue(packetBuilder.toBytes(packetBuilder.appendChecksum(packet)));
    }

    /**
     * Sends four motor values and an auto-shutdown time as 9 values, with config[0] equal to 8.
     * From 357913 minutes upward, all four time bytes are 255. Below that, minutes * 12000 ticks
     * fit in 32 bits: 357912 gives 4,294,944,000. Example: 10 minutes give 120000 ticks, sent as
     * 192, 212, 1, 0.
     */
    public void sendMotorConfig(String json) {
        CommandSender.getInstance();
        int[] config = new int[9];
        config[0] = 8;

        try {
            JSONObject object = new JSONObject(json);
            config[1] = object.optInt("motor1");
            config[2] = object.optInt("motor2");
            config[3] = object.optInt("motor3");
            config[4] = object.optInt("motor4");
            if (object.optInt("autoShutdownTime") >= 357913) {
                config[5] = 255;
                config[6] = 255;
                config[7] = 255;
                config[8] = 255;
            } else {
                // minutes converted to 5 ms ticks, sent as 4 bytes, lowest first
                long ticks = object.optInt("autoShutdownTime") * 60000L / 5;
                char[] bits = new char[32];

                for (int bit = 0; bit < 32; bit++) {
                    bits[31 - bit] = (char) ((ticks >> bit & 1) + '0');
                }

                String bitString = new String(bits);
                config[5] = Integer.parseInt(bitString.substring(24, 32), 2);
                config[6] = Integer.parseInt(bitString.substring(16, 24), 2);
                config[7] = Integer.parseInt(bitString.substring(8, 16), 2);
                config[8] = Integer.parseInt(bitString.substring(0, 8), 2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BleManager bleManager = BleManager.getInstance();
        PacketBuilder packetBuilder = PacketBuilder.getInstance();
        String flags = BitUtils.toBinary(0, 4);
        // 4 header values plus the 9 config values.
        int[] packet = new int[13];
        packet[0] = 51;
        packet[1] = packetBuilder.lengthOf(config);
        packet[2] = packetBuilder.frameHeader(flags);
        packet[3] = packetBuilder.nextRandomByte();

        for (int index = 0; index < 9; index++) {
            packet[index + 4] = config[index];
        }

        bleManager.enqueue(packetBuilder.toBytes(packetBuilder.appendChecksum(packet)));
    }

    /**
     * Sends nothing if either list is null. config[1] is duration / 10, so 500 gives 50. Each list
     * element's decimal text is prepended, so element 0 lands in the lowest bit, and elements must
     * be 0 or 1 for the binary parse to succeed. Both lists are split into 3 bytes, low byte
     * first, followed by four fixed values.
     */
    public void writeTurboData(ArrayList<Integer> primaryBits, ArrayList<Integer> secondaryBits, int duration) {
        CommandSender.getInstance();
        if (primaryBits != null && secondaryBits != null) {
            int[] config = new int[14];
            config[0] = 13;
            config[1] = duration / 10;
            config[2] = 0;
            config[3] = 0;
            StringBuilder primaryBuilder = new StringBuilder();

            for (int index = 0; index < primaryBits.size(); index++) {
                primaryBuilder.insert(0, String.valueOf(primaryBits.get(index)));
            }

            StringBuilder primaryPadded = new StringBuilder(BitUtils.padLeft(primaryBuilder.toString(), 24));
            String primaryLow = primaryPadded.substring(16, 24);
            String primaryMid = primaryPadded.substring(8, 16);
            String primaryHigh = primaryPadded.substring(0, 8);
            config[4] = Integer.parseInt(primaryLow, 2);
            config[5] = Integer.parseInt(primaryMid, 2);
            config[6] = Integer.parseInt(primaryHigh, 2);
            StringBuilder secondaryBuilder = new StringBuilder();

            for (int index = 0; index < secondaryBits.size(); index++) {
                secondaryBuilder.insert(0, secondaryBits.get(index));
            }

            String secondaryPadded = BitUtils.padLeft(secondaryBuilder.toString(), 24);
            String secondaryLow = secondaryPadded.substring(16, 24);
            String secondaryMid = secondaryPadded.substring(8, 16);
            String secondaryHigh = secondaryPadded.substring(0, 8);
            config[7] = Integer.parseInt(secondaryLow, 2);
            config[8] = Integer.parseInt(secondaryMid, 2);
            config[9] = Integer.parseInt(secondaryHigh, 2);
            config[10] = 88;
            config[11] = 2;
            config[12] = 88;
            config[13] = 2;
            BleManager bleManager = BleManager.getInstance();
            PacketBuilder packetBuilder = PacketBuilder.getInstance();
            String flags = BitUtils.toBinary(0, 4);
            int[] packet = new int[18];
            packet[0] = 52;
            packet[1] = packetBuilder.lengthOf(config);
            packet[2] = packetBuilder.frameHeader(flags);
            packet[3] = packetBuilder.nextRandomByte();

            for (int index = 0; index < 14; index++) {
                packet[index + 4] = config[index];
            }

            bleManager.enqueue(packetBuilder.toBytes(packetBuilder.appendChecksum(packet)));
        }

    }

    public void setRunState(int state) {
        // Stage 3 and the heartbeat start come before the config command. Only state 1 starts;
        // every other value stops.
        this.setStage(3);
        this.startHeartbeat();
        if (state == 1) {
            this.startSession();
        } else {
            this.stopSession();
        }

    }

    public void startSession() {
        CommandSender.getInstance().sendConfig(1);
    }

    /**
     * The status request is queued ahead of config 0, while startSession sends only config 1.
     */
    public void stopSession() {
        CommandSender.getInstance().sendStatusRequest();
        CommandSender.getInstance().sendConfig(0);
    }

    public void connectDevice(Context context, BluetoothDevice device) {
        CommandSender.getInstance();
        BleManager.getInstance().connectDevice(context, device, true);
    }

    /**
     * Removing any posted heartbeatTask before scheduling keeps repeated calls, such as each
     * setRunState, from leaving earlier posts of that task queued on the handler.
     */
    public void startHeartbeat() {
        CommandSender sender = CommandSender.getInstance();
        sender.running = true;
        sender.handler.removeCallbacks(sender.heartbeatTask);
        sender.scheduleHeartbeat();
    }

    /**
     * Only clears the flag; callbacks already posted on the handler are not removed here.
     */
    public void stopHeartbeat() {
        CommandSender.getInstance().running = false;
    }

    /**
     * Stage values used in this class are 2 for reads, 3 for setRunState and 6 for finishSession.
     */
    public void setStage(int stage) {
        CommandSender.getInstance().targetMode = stage;
    }

    public String getWriteCharacteristicUuid() {
		return writeCharacteristicUuid;
    }

    public String getNotifyCharacteristicUuid() {
		return notifyCharacteristicUuid;
    }

    public String getDescriptorUuid() {
		return descriptorUuid;
    }
}
