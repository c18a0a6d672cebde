/*
 * Reassembles reply frames from a paired device and turns them into listener callbacks, JSON
 * strings and shared lists. dispatch matches each frame to the request it answers through
 * BleManager's pendingWrites, keyed by the frame's third value. It then collects the payload in a
 * PendingCommand stored in pendingCommands under that request's command code. When the collected
 * length reaches its capacity, isCommandReady removes the entry and the matching handler decodes
 * the bits; while data is short, several handlers raise a counter in CommandSender and ask again.
 * Some decoders read lists filled by earlier ones, so key lists must precede macros, rocker
 * mappings must precede state bits, and the alternate index list must precede default values.
 */
package app.device;

import model.PendingCommand;
import util.BitUtils;
import listener.BleConnectListener;
import listener.BleDataListener;
import listener.BleDeviceListener;
import listener.BleInfoListener;
import listener.BleOtaListener;
import listener.BleScanListener;
import app.telemetry.RemoteController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses received protocol packets and dispatches them to their handlers and listeners.
 */
public class CommandDispatcher
{


    public final String tag = CommandDispatcher.class.getSimpleName();

    /**
     * Holds the single dispatcher that getInstance creates on first use and returns on every later
     * call.
     */
    public static CommandDispatcher instance;

    /**
     * Receives the decoded motor, trigger, rocker, state-bit, macro, lamp, key-list and
     * default-value results; each of those callbacks is skipped when this is null, though any list
     * behind it is still cleared and refilled.
     */
    public BleConnectListener device;
    /**
     * Receives the 0x93 reply as one joined hex string.
     */
    public BleScanListener textListener;

    /**
     * Receives the key codes from handleKeyMapping and the capability-flag JSON from
     * handleDeviceInfo; when null, handleDeviceInfo builds no JSON and does not advance
     * RemoteController's stage.
     */
    public BleInfoListener keyListener;
    /**
     * Receives the fixed completion codes reported for the 0x31 to 0x37 acknowledgements.
     */
    public BleOtaListener statusListener;
    public BleDataListener reportSink;
    /**
     * Receives the connection acknowledgement, device info, version text, index list, stage
     * numbers and battery value.
     */
    public BleDeviceListener deviceListener;

    //懒汉式,双重校验锁
    public static CommandDispatcher getInstance()
    {
        // The outer test skips locking once the instance exists, and the inner test under the
        // class lock stops two threads that both saw null from each constructing one.
        if (instance == null) {
            synchronized (CommandDispatcher.class) {
                if (instance == null) {
                    instance = new CommandDispatcher();
                }
            }
        }
        return instance;
    }

    //commands still being received, keyed by command code
    public HashMap<Integer, PendingCommand> pendingCommands = new HashMap<>();

    //key list
    public final ArrayList<Integer> enabledKeys = new ArrayList<>();
    //key codes
    public final ArrayList<Integer> keyCodes = new ArrayList<>();
    //rocker mapping, first group
    public final ArrayList<Integer> rockerValues = new ArrayList<>();
    //rocker mapping, second group
    public final ArrayList<Integer> rockerValuesAlt = new ArrayList<>();
    //parse macro data
    public final ArrayList<ArrayList<Integer>> macroSteps = new ArrayList<>();
    /**
     * Filled by handleMacro with three entries in order: the macroIndex from CommandSender, the
     * cycle time (the duration field times 5) and the burst flag.
     */
    public final ArrayList<Integer> macroHeader = new ArrayList<>();
    //state bits, first group
    public final ArrayList<Integer> stateBits1 = new ArrayList<>();
    //state bits, second group
    public final ArrayList<Integer> stateBits2 = new ArrayList<>();
    //default values
    public final ArrayList<Integer> rawValues = new ArrayList<>();
    //fallback for the default values
    public final ArrayList<Integer> defaultValues = new ArrayList<>();
    //index list
    public final ArrayList<Integer> indexList = new ArrayList<>();
    //lists emptied when a device connects
    public final ArrayList<Integer> statusList = new ArrayList<>();
    public final ArrayList<Integer> logList = new ArrayList<>();
    public final ArrayList<Integer> trackList = new ArrayList<>();
    public final ArrayList<Integer> trackTimeList = new ArrayList<>();
    public final ArrayList<Integer> speedList = new ArrayList<>();
    public final ArrayList<Integer> speedTimeList = new ArrayList<>();
    public final ArrayList<Integer> eventList = new ArrayList<>();
    public final ArrayList<Integer> historyList = new ArrayList<>();
    public final ArrayList<Integer> historyTimeList = new ArrayList<>();
    public final ArrayList<Integer> settingList = new ArrayList<>();
    public final ArrayList<Integer> errorList = new ArrayList<>();

    /**
     * Takes one received frame as unsigned values. The third value is the sequence byte that finds
     * the original request in BleManager's pendingWrites, and that request's first byte is the
     * command code, used both as the reassembly key and as the switch selector. Frames shorter
     * than five values, or whose sequence byte has no pending write, are ignored without any
     * callback.
     */
    public void dispatch(int[] hex) {
        if (hex == null || hex.length < 5) {
            return;
        }
        // Casting to byte gives a boxed Byte key, so a sequence value above 127 is looked up as a
        // negative number; 0x90 becomes -112.
        if (BleManager.getInstance().pendingWrites.containsKey((byte) hex[2])) {
            byte[] request = BleManager.getInstance().pendingWrites.get((byte) hex[2]);
            // Drops a four-value header and the final value; a nine-value frame yields indexes 4
            // to 7, four payload values.
            int[] convert = Arrays.copyOfRange(hex, 4, hex.length - 1);
            assert request != null;
            // Masking with 0xFF turns the signed request byte back into 0 to 255, so command 0xB0
            // compares as 176 rather than -80.
            int key = request[0] & 0xFF;

            // A command already being collected gets this frame appended at its current fill
            // position.
            if (pendingCommands.containsKey(key)) {
                PendingCommand fullPacket = pendingCommands.get(key);
                assert fullPacket != null;
                try {
                    // A frame that would push filled past capacity is not written at all, so the
                    // buffer keeps its earlier contents and still waits for the rest.
                    if (fullPacket.filled + convert.length <= fullPacket.capacity)
                        fullPacket.write(fullPacket.filled, convert);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // An out-of-range write is only printed; the partial command stays in the map.
                    ex.printStackTrace();
                }
            } else {
                PendingCommand partialPacket = new PendingCommand();
                // Java binds && tighter than ||, so 0xA8 always takes this branch while the other
                // six codes take it only with more than two payload values. These replies have no
                // length prefix: the whole first frame is stored and the capacity equals its
                // length.
                if ((key == 0x98 || key == 0x9A || key == 0xA5 || key == 0xA4 || key == 0xA6 || key == 0xA7) && convert.length > 2 || key == 0xA8) {
                    partialPacket.setCapacity(convert.length);
                    partialPacket.write(0, Arrays.copyOfRange(convert, 0, convert.length));
                } else {
                    // A length-prefixed command with an empty payload has nothing to size its
                    // buffer with, so the frame is dropped before any handler runs.
                    if (convert.length == 0) {
                        return;
                    }
                    // The first payload value is the declared length of the data after it and is
                    // not stored; a payload of 6, a, b, c gives capacity 6 with three values
                    // filled, so three more are awaited.
                    partialPacket.setCapacity(convert[0]);
                    if (key == 0xB5) {
                        // When handleDeviceInfo has set useBinaryPayload and CommandSender.paused
                        // is set, the macro length is rebuilt instead. The character at index 1 of
                        // the third value's binary form goes in front of the first value's bits,
                        // that number counts five-value steps, and two header values are added: a
                        // leading 1 before 00000011 reads as 100000011, 259, giving capacity 259 *
                        // 5 + 2 = 1297.
                        if (CommandSender.getInstance().useBinaryPayload && CommandSender.getInstance().paused && convert.length > 2) {
                            String word1 = BitUtils.toBinary(convert[0]);
                            String word3 = BitUtils.toBinary(convert[2]);
                            String combined = word3.charAt(1) + word1;
                            partialPacket.setCapacity(Integer.parseInt(combined, 2) * 5 + 2);
                        }
                    }
                    // Values after the length prefix start the buffer at offset 0.
                    partialPacket.write(0, Arrays.copyOfRange(convert, 1, convert.length));
                }
                // Stored under the command code, so later frames whose request carries the same
                // code are appended here whatever their sequence bytes.
                pendingCommands.put(key, partialPacket);
            }

            // The switch runs after every frame, complete or not; each branch decides through
            // isCommandReady whether to decode now.
            switch (request[0] & 0xFF) {
                case 0x1D: {
                    //mode, status
                    if (BleManager.getInstance().deviceInfo.profileType == 2) {
                        // Only profile type 2, as decoded from the last 0x91 reply, gets mode and
                        // status decoding.
                        handleModeStatus();
                    }
                    // Removed unconditionally, so a 0x1D reply is never collected across frames:
                    // an incomplete one is discarded, and for other profile types it is dropped
                    // undecoded.
                    pendingCommands.remove(0x1D);
                    break;
                }
                case 0xB6: {
                    //default values
                    handleDefaultValues();
                    break;
                }
                case 0xB5: {
                    //macro
                    handleMacro();
                    break;
                }
                case 0xB3: {
                    //motor setting
                    int key2 = 0xB3;
                    // Fetched before isCommandReady because that call removes a complete entry
                    // from the map; this local reference is what keeps the data afterwards.
                    PendingCommand fullPacket = pendingCommands.get(key2);
                    // An incomplete motor reply requests nothing again; the next frame simply
                    // continues filling the buffer.
                    if (isCommandReady(key2) && fullPacket != null && fullPacket.values.length >= 8) {
                        int[] array = fullPacket.values;
                        int leftRock = array[0];
                        int leftRightExchange = array[1];
                        int rightRock = array[2];
                        int rightTrigger = array[3];
                        // Indexes 7, 6, 5 and 4 are joined most significant first, so index 4 is
                        // the lowest byte of a little-endian count; Long.parseLong keeps the value
                        // positive when the top bit is set.
                        String c4 = BitUtils.toBinary(array[7]) + BitUtils.toBinary(array[6]) + BitUtils.toBinary(array[5]) + BitUtils.toBinary(array[4]);
                        // The count is multiplied by 5 and divided by 60000 with truncation, so
                        // 12000 gives 1 and 23999 still gives 1.
                        int autoPowerOff = (int) (Long.parseLong(c4, 2) * 5 / 60000);
                        int[] motor = new int[]{leftRock, leftRightExchange, rightRock, rightTrigger, autoPowerOff};
                        if (device != null) {
                            // RemoteController moves to stage 5 before the listener sees the JSON.
                            RemoteController.getInstance().setStage(5);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("motor1", motor[0]);
                                jsonObject.put("motor2", motor[1]);
                                jsonObject.put("motor3", motor[2]);
                                jsonObject.put("motor4", motor[3]);
                                jsonObject.put("autoShutdownTime", motor[4]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            device.onMotorData(jsonObject.toString());
                        }
                    }
                    break;
                }
                case 0xB4: {
                    //state bits
                    int key2 = 0xB4;
                    PendingCommand fullPacket = pendingCommands.get(key2);
                    // At least nine values are needed because the second group ends at index 8.
                    if (isCommandReady(key2) && fullPacket != null && fullPacket.values.length >= 9) {
                        stateBits1.clear();
                        int[] intArray = fullPacket.values;

                        String str1 = BitUtils.toBinary(intArray[3]);
                        // Reversing puts the lowest bit first, so with eight-character strings an
                        // index-3 value of 5 (00000101) becomes 10100000 and gives entries 1, 0,
                        // 1, 0 and so on; entry 8 then starts with bit 0 of index 4.
                        str1 = new StringBuilder(str1).reverse().toString();
                        String str2 = BitUtils.toBinary(intArray[4]);
                        str2 = new StringBuilder(str2).reverse().toString();
                        String str3 = BitUtils.toBinary(intArray[5]);
                        str3 = new StringBuilder(str3).reverse().toString();
                        String result = str1 + str2 + str3;
                        // Cut to the size of rockerValues from the last handleRockerMapping, so
                        // with no rocker mapping decoded yet stateBits1 stays empty.
                        result = result.substring(0, Math.min(rockerValues.size(), result.length()));
                        for (int i = 0; i < result.length(); i++) {
                            if (String.valueOf(result.charAt(i)).equals("1")) {
                                stateBits1.add(1);
                            } else {
                                stateBits1.add(0);
                            }
                        }

                        stateBits2.clear();
                        String str4 = BitUtils.toBinary(intArray[6]);
                        str4 = new StringBuilder(str4).reverse().toString();
                        String str5 = BitUtils.toBinary(intArray[7]);
                        str5 = new StringBuilder(str5).reverse().toString();
                        String str6 = BitUtils.toBinary(intArray[8]);
                        str6 = new StringBuilder(str6).reverse().toString();
                        String result2 = str4 + str5 + str6;
                        // Cut the same way to the size of rockerValuesAlt.
                        result2 = result2.substring(0, Math.min(rockerValuesAlt.size(), result2.length()));
                        for (int i = 0; i < result2.length(); i++) {
                            if (String.valueOf(result2.charAt(i)).equals("1")) {
                                stateBits2.add(1);
                            } else {
                                stateBits2.add(0);
                            }
                        }
                        if (device != null) {
                            RemoteController.getInstance().setStage(5);
                            // Index 0 is scaled by 10, so a raw 7 is reported as 70.
                            int battery = intArray[0] * 10;
                            // The listener receives the shared lists themselves, which the next
                            // 0xB4 reply clears and refills.
                            device.onTurboData(stateBits1, stateBits2, battery);
                        }
                    }
                    break;
                }
                case 0xB2: {
                    //trigger setting
                    int key2 = 0xB2;
                    PendingCommand fullPacket = pendingCommands.get(key2);
                    if (isCommandReady(key2) && fullPacket != null) {
                        int[] intArray = fullPacket.values;
                        if (intArray.length >= 14) {
                            int lMin = intArray[0];
                            int lMax = intArray[1];
                            int lKey1 = intArray[2];
                            int lKey2 = intArray[3];
                            int lKey3 = intArray[4];
                            int lKey4 = intArray[5];
                            // The trigger exchange flag is character 5 of the index-6 binary
                            // string; any character other than 0 counts as set.
                            int lReverse = !String.valueOf(BitUtils.toBinary(intArray[6]).charAt(5)).equals("0") ? 1 : 0;
                            int rMin = intArray[7];
                            int rMax = intArray[8];
                            int rKey1 = intArray[9];
                            int rKey2 = intArray[10];
                            int rKey3 = intArray[11];
                            int rKey4 = intArray[12];
                            int[] left = new int[]{lMin, lMax, lKey1, lKey2, lKey3, lKey4, lReverse};
                            int[] right = new int[]{rMin, rMax, rKey1, rKey2, rKey3, rKey4};
                            if (device != null) {
                                // Stage 4 is used for both trigger and rocker replies.
                                RemoteController.getInstance().setStage(4);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("leftTriggerMinDeadZone", left[0]);
                                    jsonObject.put("leftTriggerMaxDeadZone", left[1]);
                                    jsonObject.put("leftTriggerX1", left[2]);
                                    jsonObject.put("leftTriggerY1", left[3]);
                                    jsonObject.put("leftTriggerX2", left[4]);
                                    jsonObject.put("leftTriggerY2", left[5]);
                                    jsonObject.put("triggerExchange", left[6]);
                                    jsonObject.put("rightTriggerMinDeadZone", right[0]);
                                    jsonObject.put("rightTriggerMaxDeadZone", right[1]);
                                    jsonObject.put("rightTriggerX1", right[2]);
                                    jsonObject.put("rightTriggerY1", right[3]);
                                    jsonObject.put("rightTriggerX2", right[4]);
                                    jsonObject.put("rightTriggerY2", right[5]);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                device.onTriggerData(jsonObject.toString());
                            }
                        }
                    }
                    break;
                }
                case 0xB1: {
                    //rocker setting
                    int key2 = 0xB1;
                    PendingCommand fullPacket = pendingCommands.get(key2);
                    // This break leaves the whole switch, as does the one after the block.
                    if (!isCommandReady(key2) || fullPacket == null) break;
                    int[] values = fullPacket.values;
                    if (values.length >= 14) {
                        int lMin = values[0];
                        int lMax = values[1];
                        int lKey1 = values[2];
                        int lKey2 = values[3];
                        int lKey3 = values[4];
                        int lKey4 = values[5];
                        // Index 6 packs three flags in characters 7, 6 and 5 of its binary string:
                        // left X reverse, left Y reverse and rocker exchange; index 13 carries the
                        // right X and Y reverse flags in characters 7 and 6.
                        int lReverseX = !String.valueOf(BitUtils.toBinary(values[6]).charAt(7)).equals("0") ? 1 : 0;
                        int lReverseY = !String.valueOf(BitUtils.toBinary(values[6]).charAt(6)).equals("0") ? 1 : 0;
                        int lExchange = !String.valueOf(BitUtils.toBinary(values[6]).charAt(5)).equals("0") ? 1 : 0;
                        int rMin = values[7];
                        int rMax = values[8];
                        int rKey1 = values[9];
                        int rKey2 = values[10];
                        int rKey3 = values[11];
                        int rKey4 = values[12];
                        int rReverseX = !String.valueOf(BitUtils.toBinary(values[13]).charAt(7)).equals("0") ? 1 : 0;
                        int rReverseY = !String.valueOf(BitUtils.toBinary(values[13]).charAt(6)).equals("0") ? 1 : 0;
                        int[] left = new int[]{lMin, lMax, lKey1, lKey2, lKey3, lKey4, lReverseX, lReverseY, lExchange};
                        int[] right = new int[]{rMin, rMax, rKey1, rKey2, rKey3, rKey4, rReverseX, rReverseY};
                        if (device != null) {
                            RemoteController.getInstance().setStage(4);
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("leftRockerMidpointDeadZone", left[0]);
                                jsonObject.put("leftRockerEdgeDeadZone", left[1]);
                                jsonObject.put("leftRockerX1", left[2]);
                                jsonObject.put("leftRockerY1", left[3]);
                                jsonObject.put("leftRockerX2", left[4]);
                                jsonObject.put("leftRockerY2", left[5]);
                                jsonObject.put("leftRockerXReverse", left[6]);
                                jsonObject.put("leftRockerYReverse", left[7]);
                                jsonObject.put("rockerExchange", left[8]);
                                jsonObject.put("rightRockerMidpointDeadZone", right[0]);
                                jsonObject.put("rightRockerEdgeDeadZone", right[1]);
                                jsonObject.put("rightRockerX1", right[2]);
                                jsonObject.put("rightRockerY1", right[3]);
                                jsonObject.put("rightRockerX2", right[4]);
                                jsonObject.put("rightRockerY2", right[5]);
                                jsonObject.put("rightRockerXReverse", right[6]);
                                jsonObject.put("rightRockerYReverse", right[7]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            device.onRockerData(jsonObject.toString());
                        }
                    }
                }
                break;
                case 0x16: {
                    // The 0x16 acknowledgement carries no data to keep, so its entry is cleared
                    // before the callback.
                    pendingCommands.remove(0x16);
                    if (deviceListener != null)
                        deviceListener.onConnectedAck();
                    break;
                }
                case 0x91: {
                    //device info
                    int key2 = 0x91;
                    PendingCommand fullPacket = pendingCommands.get(key2);
                    // Six values are needed; a seventh, when present, carries the profile byte.
                    if (isCommandReady(key2) && fullPacket != null && fullPacket.values.length >= 6) {
                        int[] data = fullPacket.values;
                        // Product code is indexes 0 and 1 as lowercase hex, each passed through
                        // padLeft to width 2, index 0 first; the serial code is built the same way
                        // from indexes 2 and 3.
                        BleManager.getInstance().deviceInfo.productCode =
                                BitUtils.padLeft(Integer.toHexString(data[0]), 2) +
                                        BitUtils.padLeft(Integer.toHexString(data[1]), 2);
                        BleManager.getInstance().deviceInfo.serialCode =
                                BitUtils.padLeft(Integer.toHexString(data[2]), 2) +
                                        BitUtils.padLeft(Integer.toHexString(data[3]), 2);
                        // The serial text is read back as a number and its first four characters
                        // in 16-wide binary become deviceType: serial 3a05 is 14853, binary
                        // 0011101000000101, so deviceType is 3.
                        int hardware = Integer.parseInt(BleManager.getInstance().deviceInfo.serialCode, 16);
                        String converted = BitUtils.toBinary(hardware, 16);
                        BleManager.getInstance().deviceInfo.deviceType = Integer.parseInt(converted.substring(0, 4), 2);
                        // The major part is unpadded hex of index 4 and the minor part is index 5
                        // padded to two, so 0x1 and 0x10 give "1.10".
                        BleManager.getInstance().deviceInfo.firmwareVersion =
                                Integer.toHexString(data[4]) + "." +
                                        BitUtils.padLeft(Integer.toHexString(data[5]), 2);

                        String typeStr = "";
                        // Any length other than exactly seven resets profileType and profileValue
                        // to 0 but leaves profileIndex at its earlier value, which is still passed
                        // to onDeviceInfo.
                        if (data.length != 7) {
                            BleManager.getInstance().deviceInfo.profileValue = 0;
                            BleManager.getInstance().deviceInfo.profileType = 0;
                        } else {
                            String binData = BitUtils.toBinary(data[6]);
                            // Characters 4 to 7 of the index-6 binary form give the profile index,
                            // 0 to 15, and characters 0 to 2 give the type; character 3 is not
                            // read.
                            String source = binData.substring(4, 8);
                            typeStr = binData.substring(0, 3);
                            BleManager.getInstance().deviceInfo.profileIndex = Integer.parseInt(source, 2);
                            BleManager.getInstance().deviceInfo.profileType = Integer.parseInt(typeStr, 2);
                            // For type 2 the profile value becomes 1 for index 0, 7 or 8 and 2 for
                            // any other index; other types copy the type number.
                            if (Integer.parseInt(typeStr, 2) == 2) {
                                if (Integer.parseInt(source, 2) == 0 || Integer.parseInt(source, 2) == 7 || Integer.parseInt(source, 2) == 8) {
                                    BleManager.getInstance().deviceInfo.profileValue = 1;
                                } else {
                                    BleManager.getInstance().deviceInfo.profileValue = 2;
                                }
                            } else {
                                BleManager.getInstance().deviceInfo.profileValue = Integer.parseInt(typeStr, 2);
                            }

                        }
                        if (deviceListener != null) {
                            deviceListener.onDeviceInfo(BleManager.getInstance().deviceInfo.productCode, BleManager.getInstance().deviceInfo.serialCode,
                                    BleManager.getInstance().deviceInfo.firmwareVersion, BleManager.getInstance().deviceInfo.profileIndex);
                        }
                    } else {
                        // An incomplete device-info reply queues a heartbeat packet from
                        // PacketBuilder through BleManager.
                        BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildHeartbeatPacket());
                    }
                    break;
                }
                case 0x90: {
                    //text
                    int textKey = 0x90;
                    PendingCommand textPacket = pendingCommands.get(textKey);
                    if (isCommandReady(textKey) && textPacket != null) {
                        String text = "";
                        // Each value is narrowed to char and then to byte, keeping its low eight
                        // bits, and the bytes are decoded as UTF-8, so a multi-byte character
                        // survives when each value holds one byte of its sequence.
                        char[] chars = new char[textPacket.values.length];
                        byte[] bytes = new byte[chars.length];
                        int i = 0;
                        for (int ch : textPacket.values) {
                            chars[i++] = (char) ch;
                        }
                        for (i = 0; i < bytes.length; i++) {
                            bytes[i] = (byte) chars[i];
                        }
                        try {
                            // A decoding failure is only printed and the listener gets an empty
                            // string.
                            text = new String(bytes, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A complete reply clears the retry counter; an incomplete one increments
                        // it and passes the new count to sendLockState.
                        CommandSender.getInstance().resetCount = 0;
                        if (deviceListener != null) {
                            deviceListener.onDeviceVersion(text);
                        }
                    } else {
                        CommandSender.getInstance().resetCount++;
                        CommandSender.getInstance().sendLockState(CommandSender.getInstance().resetCount);
                    }
                    break;
                }
                case 0x93: {
                    //16 values sent on as hex text
                    int tiltKey = 0x93;
                    PendingCommand tiltPacket = pendingCommands.get(tiltKey);
                    // Values after the first 16 are ignored.
                    if (isCommandReady(tiltKey) && tiltPacket != null && tiltPacket.values.length >= 16) {
                        int[] array = tiltPacket.values;
                        int[] result = new int[16];
                        System.arraycopy(array, 0, result, 0, 16);
                        CommandSender.getInstance().tiltCount = 0;
                        if (textListener != null) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < 16; i++) {
                                // toHexString adds no padding, so 0x05 gives "5" and 0xA0 gives
                                // "a0"; for values 0 to 255 the joined text is 16 to 32 characters
                                // and its positions do not line up with the source values.
                                sb.append(Integer.toHexString(result[i]));
                            }
                            String text = sb.toString();
                            textListener.onElectricityString(text);
                        }
                    } else {
                        // An incomplete reply raises tiltCount and passes it to sendLevelCommand.
                        CommandSender.getInstance().tiltCount++;
                        CommandSender.getInstance().sendLevelCommand(CommandSender.getInstance().tiltCount);
                    }
                    break;
                }
                case 0xB0: {
                    //the sequence number selects which request this answers
                    if (hex[2] == PacketBuilder.getInstance().statusSequence) {
                        handleDeviceInfo();
                    } else if (hex[2] == PacketBuilder.getInstance().positionSequence) {
                        handleIndexList();
                    } else if (hex[2] == PacketBuilder.getInstance().speedSequence) {
                        handleIndexListAlt();
                    } else if (hex[2] == PacketBuilder.getInstance().offsetSequence) {
                        handleRockerMapping();
                    } else if (hex[2] == PacketBuilder.getInstance().angleSequence) {
                        handleKeyList();
                    } else if (hex[2] == PacketBuilder.getInstance().tiltSequence) {
                        handleKeyMapping();
                    }
                    break;
                }
                // Acknowledgements 0x31 to 0x34 report fixed codes 2, 3, 4 and 5 and clear their
                // entries at once.
                case 0x31: {
                    if (statusListener != null) {
                        statusListener.onIntResult((0b000010));
                    }
                    pendingCommands.remove(0x31);
                    break;
                }
                case 0x32: {
                    if (statusListener != null) {
                        statusListener.onIntResult((0b000011));
                    }
                    pendingCommands.remove(0x32);
                    break;
                }
                case 0x33: {
                    if (statusListener != null) {
                        statusListener.onIntResult((0b000100));
                    }
                    pendingCommands.remove(0x33);
                    break;
                }
                case 0x34: {
                    if (statusListener != null) {
                        statusListener.onIntResult((0b000101));
                    }
                    pendingCommands.remove(0x34);
                    break;
                }
                case 0x35: {
                    // Each macro acknowledgement adds one, and only the one that makes the count
                    // equal macroPacketCount reports code 7 and clears the entry; later
                    // acknowledgements raise the count without another report.
                    CommandSender.getInstance().macroAckCount++;
                    if (CommandSender.getInstance().macroAckCount == CommandSender.getInstance().macroPacketCount) {
                        if (statusListener != null) {
                            statusListener.onIntResult((0b000111));
                        }
                        pendingCommands.remove(0x35);
                    }
                    break;
                }
                case 0x36: {
                    // Same counting for key changes against keyChangePacketCount, reporting code
                    // 1.
                    CommandSender.getInstance().keyChangeAckCount++;
                    if (CommandSender.getInstance().keyChangeAckCount == CommandSender.getInstance().keyChangePacketCount) {
                        if (statusListener != null) {
                            statusListener.onIntResult((0b000001));
                        }
                        pendingCommands.remove(0x36);
                    }
                    break;
                }
                case 0x37: {
                    // Same counting for OTA packets against otaPacketCount, reporting code 6.
                    CommandSender.getInstance().otaAckCount++;
                    if (CommandSender.getInstance().otaAckCount == CommandSender.getInstance().otaPacketCount) {
                        if (statusListener != null) {
                            statusListener.onIntResult((0b000110));
                        }
                        pendingCommands.remove(0x37);
                    }
                    break;
                }
                case 0xB7: {
                    //lamplight
                    handleLamplight();
                    break;
                }

            }
        }

    }

    /**
     * Decodes the 0xB7 reply in six-value groups, one per lamp, into a JSON object with a
     * "lamplight" array passed to device.onStringResult at stage 5. A complete reply resets
     * modeSettingCount to 0; an incomplete one increments it and re-requests through
     * sendModeSetting.
     */
    public final void handleLamplight() {
        int key2 = 0xB7;
        PendingCommand fullPacket = pendingCommands.get(key2);
        if (isCommandReady(key2) && fullPacket != null) {
            int[] intArray = fullPacket.values;
            CommandSender.getInstance().modeSettingCount = 0;
            // Reused for every lamp; all six slots are overwritten on each pass, so no value
            // carries over between lamps.
            int[] lampValues = new int[6];
            int wordsPerBank = 6;
            JSONObject resultJson = new JSONObject();
            JSONArray resultArray = new JSONArray();
            try {
                // Integer division drops a trailing group shorter than six values: twelve values
                // give two lamps and fourteen still give two.
                for (int i = 0; i < intArray.length / wordsPerBank; i++) {
                    JSONObject lampJson = new JSONObject();
                    int base = i * wordsPerBank;
                    lampValues[0] = intArray[base];
                    lampValues[1] = intArray[base + 1];
                    lampValues[2] = intArray[base + 2];
                    // Breath speed puts the low four bits of index 4 (characters 4 to 7) above all
                    // bits of index 3: with eight-character strings, 0x10 and 0x82 give 0010
                    // followed by 00010000, which is 528, and the breath switch is character 0 of
                    // index 4, here 1.
                    String byte3Bits = BitUtils.toBinary(intArray[base + 3]);
                    String byte4Bits = BitUtils.toBinary(intArray[base + 4]);
                    lampValues[3] = Integer.parseInt(byte4Bits.substring(4, 8) + byte3Bits, 2);
                    lampValues[4] = String.valueOf(byte4Bits.charAt(0)).equals("1") ? 1 : 0;
                    lampValues[5] = intArray[base + 5];

                    try {
                        lampJson.put("R", lampValues[0]);
                        lampJson.put("G", lampValues[1]);
                        lampJson.put("B", lampValues[2]);
                        lampJson.put("breathSpeed", lampValues[3]);
                        lampJson.put("breathSwitch", lampValues[4]);
                        lampJson.put("brightness", lampValues[5]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each lamp lands at its own group number in the array.
                    resultArray.put(i, lampJson);
                }
                resultJson.put("lamplight", resultArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (device != null) {
                RemoteController.getInstance().setStage(5);
                device.onStringResult(resultJson.toString());
            }
        } else {
            CommandSender.getInstance().modeSettingCount++;
            CommandSender.getInstance().sendModeSetting(CommandSender.getInstance().modeSettingCount);
        }
    }

    /**
     * Decodes the 0xB5 reply into JSON for device.onMacroData at stage 3. Two header values come
     * first, then five-value steps whose key states follow the order of enabledKeys, so
     * handleKeyList must have run for this device or each step's list is empty. macroSteps and
     * macroHeader are rebuilt only when a reply has steps.
     */
    public final void handleMacro() {
        int key2 = 0xB5;
        PendingCommand fullPacket = pendingCommands.get(key2);
        if (!isCommandReady(key2) || fullPacket == null) {
            // On the not-ready path the counter rises, and a pair packet carrying it and macroIndex
            // is queued. Only a macro that has steps resets the counter to 0.
            CommandSender.getInstance().speedCount++;
            BleManager.getInstance().enqueue(PacketBuilder.getInstance().buildPairPacket(CommandSender.getInstance().speedCount, CommandSender.getInstance().macroIndex));
            return;
        }
        int[] data = fullPacket.values;
        JSONObject resultMacro = new JSONObject();
        // A packet of six bytes or fewer is reported as a macro with zero steps under the current
        // macroIndex, and the retry counter is left as it is.
        if (data.length <= 6) {
            try {
                resultMacro.put("macroIndex", CommandSender.getInstance().macroIndex);
                resultMacro.put("stepNumber", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Drops the two header values; the rest is read five values per step.
            int[] array = new int[(data.length - 2)];
            System.arraycopy(data, 2, array, 0, data.length - 2);
            CommandSender.getInstance().speedCount = 0;
            macroSteps.clear();
            macroHeader.clear();
            String byte0Bits = BitUtils.toBinary(data[0]);
            String byte1Bits = BitUtils.toBinary(data[1]);
            // Cycle time is the low four bits of index 1 above the bits of index 0, times 5, and
            // burst mode is character 0 of index 1: 0xC8 and 0x80 give 200 * 5 = 1000 and burst
            // mode 1.
            String macroDurationStr = byte1Bits.substring(4, 8) + byte0Bits;
            int burstMode = String.valueOf(byte1Bits.charAt(0)).equals("1") ? 1 : 0;
            int macroDuration = Integer.parseInt(macroDurationStr, 2) * 5;
            macroHeader.add(CommandSender.getInstance().macroIndex);
            macroHeader.add(macroDuration);
            macroHeader.add(burstMode);
            ArrayList<Integer> macroTimerList = new ArrayList<>();
            // Trailing values that do not fill a step are ignored; 13 values after the header give
            // two steps.
            int totalSynSteps = (array.length) / 5;
            for (int i = 0; i < totalSynSteps; i++) {
                ArrayList<Integer> keyStates = new ArrayList<Integer>();
                int base = i * 5;
                // Step time is indexes 3 and 4 of the step read little-endian, times 5: 0x2C and
                // 0x01 give 0x012C, 300, so 1500.
                String timeBits = BitUtils.toBinary(array[base + 3]);
                String timebyte = BitUtils.toBinary(array[base + 4]);
                int synTime = Integer.parseInt(timebyte + timeBits, 2) * 5;
                macroTimerList.add(synTime);
                String bits0 = BitUtils.toBinary(array[base]);
                String bits1 = BitUtils.toBinary(array[base + 1]);
                String bits2 = BitUtils.toBinary(array[base + 2]);
                // Reversing each byte puts bit 0 first, giving one stream of key bits in ascending
                // order across the three bytes.
                bits0 = new StringBuilder(bits0).reverse().toString();
                bits1 = new StringBuilder(bits1).reverse().toString();
                bits2 = new StringBuilder(bits2).reverse().toString();
                String result = bits0 + bits1 + bits2;
                StringBuilder sb = new StringBuilder(result);
                // keys 18 and 19 take four bits, every other key one
                for (int idx = 0; idx < enabledKeys.size(); idx++) {
                    int v = enabledKeys.get(idx);
                    // When a key needs more bits than remain, decoding of that step stops, so a
                    // step's list can be shorter than enabledKeys.
                    if (sb.length() < ((v == 18 || v == 19) ? 4 : 1)) {
                        break;
                    }
                    if (v == 18 || v == 19) {
                        String substring = sb.substring(0, 4);
                        // The four bits were taken lowest first, so reversing restores normal
                        // binary: stream bits 1100 become 0011, 3, reported as direction 4. Raw 0
                        // to 7 map to 1 to 8, and 8 to 15 map to 0.
                        String revertSubstring = new StringBuilder(substring).reverse().toString();
                        int direction = Integer.parseInt(revertSubstring, 2);
                        if (direction >= 8) {
                            direction = 0;
                        } else {
                            direction++;
                        }
                        keyStates.add(direction);
                        sb.delete(0, 4);
                    } else {
                        int state = String.valueOf(sb.charAt(0)).equals("1") ? 1 : 0;
                        keyStates.add(state);
                        sb.deleteCharAt(0);
                    }
                }
                macroSteps.add(keyStates);
            }
            JSONArray macroArray = new JSONArray();
            try {
                for (int i = 0; i < macroSteps.size(); i++) {
                    JSONObject macroSettings = new JSONObject();
                    JSONArray keyStates = new JSONArray();
                    for (int row = 0; row < macroSteps.get(i).size(); row++) {
                        keyStates.put(macroSteps.get(i).get(row));
                    }
                    macroSettings.put("stepStateList", keyStates);
                    // Step times and key lists share indexes because the loop above adds one of
                    // each per step.
                    macroSettings.put("stepTime", macroTimerList.get(i));
                    macroArray.put(i, macroSettings);
                }
                resultMacro.put("macroData", macroArray);
                // macroIndex comes from CommandSender at decode time, not from the reply.
                resultMacro.put("macroIndex", macroHeader.get(0));
                resultMacro.put("cycleTime", macroHeader.get(1));
                resultMacro.put("burstMode", macroHeader.get(2));
                resultMacro.put("stepNumber", macroSteps.size());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (device != null) {
            RemoteController.getInstance().setStage(3);
            device.onMacroData(resultMacro.toString());
        }
    }

    /**
     * Decodes the 0xB0 reply for the tilt sequence into 16-bit key codes for
     * keyListener.onSupportTurboList. Unlike the other 0xB0 list decoders, index 0 is data here
     * and is not skipped. An incomplete reply raises angleCount and calls sendTiltPosition with it
     * and 6; a complete one resets it to 0.
     */
    public final void handleKeyMapping() {
        int key2 = 0xB0;
        PendingCommand fullPacket = pendingCommands.get(key2);
        if (!isCommandReady(key2) || fullPacket == null) {
            CommandSender.getInstance().angleCount++;
            CommandSender.getInstance().sendTiltPosition(CommandSender.getInstance().angleCount, 6);
            return;
        }
        keyCodes.clear();
        CommandSender.getInstance().angleCount = 0;
        int[] values = fullPacket.values;
        if (values != null && values.length > 0) {
            ArrayList<Integer> temp = new ArrayList<>();
            for (int value : values) {
                temp.add(value);
            }
            // Values are read as low/high pairs and a trailing odd value is ignored; with
            // eight-character strings, low 0x34 and high 0x12 give 0x1234, 4660.
            for (int i = 0; i < temp.size() / 2; i++) {
                int subIndex = i * 2;
                int lowByte = temp.get(subIndex);
                int highByte = temp.get(subIndex + 1);
                String lowBits = BitUtils.toBinary(lowByte);
                String highBits = BitUtils.toBinary(highByte);
                String code = highBits + lowBits;
                int lastCode = Integer.parseInt(code, 2);

                keyCodes.add(lastCode);
            }
            if (keyListener != null) {
                keyListener.onSupportTurboList(keyCodes);
            }
        }
    }

    /**
     * Decodes the 0xB0 reply for the angle sequence into enabledKeys, which handleMacro later uses
     * to lay out step bits, and passes it to device.onSupportMacroList when non-empty. Index 0 is
     * skipped. An incomplete reply raises levelCount and calls sendAnglePosition with it and 5; a
     * complete one resets it.
     */
    public final void handleKeyList() {
        int key2 = 0xB0;
        PendingCommand fullPacket = pendingCommands.get(key2);
        if (!isCommandReady(key2) || fullPacket == null) {
            CommandSender.getInstance().levelCount++;
            CommandSender.getInstance().sendAnglePosition(CommandSender.getInstance().levelCount, 5);
            return;
        }
        enabledKeys.clear();
        int[] values = fullPacket.values;
        CommandSender.getInstance().levelCount = 0;
        if (values != null && values.length > 1) {
            ArrayList<Integer> temp = new ArrayList<>();
            for (int i = 1; i < values.length; i++) {
                temp.add(values[i]);
            }
            // a value above 128 continues the previous entry for (value - 128 - 1) more steps
            while (temp.size() > 0) {
                if (temp.get(0) > 128) {
                    int column = temp.get(0) - 128;
                    // For example 3 followed by 131 (128 + 3) yields 3, 4, 5. A run marker before
                    // any plain value adds nothing, and exactly 128 is kept as a plain value.
                    for (int j = 0; j < column - 1 && !enabledKeys.isEmpty(); j++) {
                        enabledKeys.add(enabledKeys.get(enabledKeys.size() - 1) + 1);
                    }
                } else {
                    enabledKeys.add(temp.get(0));
                }
                temp.remove(0);
            }
            if (device != null) {
                if (enabledKeys.size() > 0) {
                    device.onSupportMacroList(enabledKeys);
                }
            }
        }
    }

    /**
     * Splits the 0xB0 reply for the offset sequence into two run-length lists: index 0 says how
     * many entries go to rockerValues, and everything after a single separator goes to
     * rockerValuesAlt. Their sizes later cap the state bits decoded from 0xB4. An incomplete reply
     * raises positionCountD and calls sendOffsetPosition with it and 4. Both lists are cleared
     * before the length check, so a one-value reply leaves them empty.
     */
    public final void handleRockerMapping() {
        int key2 = 0xB0;
        PendingCommand fullPacket = pendingCommands.get(key2);
        if (!isCommandReady(key2) || fullPacket == null) {
            CommandSender.getInstance().positionCountD++;
            CommandSender.getInstance().sendOffsetPosition(CommandSender.getInstance().positionCountD, 4);
            return;
        }
        int[] values = fullPacket.values;
        CommandSender.getInstance().positionCountD = 0;
        rockerValues.clear();
        rockerValuesAlt.clear();
        if (values != null && values.length > 1) {
            int startIndex = values[0];
            ArrayList<Integer> temp = new ArrayList<>();
            for (int i = 1; i < values.length; i++) {
                temp.add(values[i]);
            }
            int length = 0;
            while (temp.size() > 0) {
                // The group test runs only before each value, so a run marker can carry the first
                // group past startIndex. Tracing 2, 10, 11, 99, 20, 133: 10 and 11 fill the first
                // group, 99 is skipped, and 20 plus the run give 20, 21, 22, 23, 24 in the second.
                if (rockerValues.size() < startIndex) {
                    if (temp.get(0) > 128) {
                        int column = temp.get(0) - 128;
                        for (int j = 0; j < column - 1 && !rockerValues.isEmpty(); j++) {
                            rockerValues.add(rockerValues.get(rockerValues.size() - 1) + 1);
                        }
                    } else {
                        rockerValues.add(temp.get(0));
                    }
                } else {
                    length++;
                    // the first value after the first group is skipped
                    if (length != 1) {
                        if (temp.get(0) > 128) {
                            int column = temp.get(0) - 128;
                            for (int j = 0; j < column - 1 && !rockerValuesAlt.isEmpty(); j++) {
                                rockerValuesAlt.add(rockerValuesAlt.get(rockerValuesAlt.size() - 1) + 1);
                            }
                        } else {
                            rockerValuesAlt.add(temp.get(0));
                        }
                    }
                }
                temp.remove(0);
            }
            if (device != null) {
                if (rockerValues.size() > 0) {
                    device.onKeyChangeLists(rockerValues, rockerValuesAlt);
                }
            }
        }
    }

    /**
     * Decodes the 0xB0 reply for the position sequence into indexList with the same run-length
     * rule, skipping index 0, and passes it to deviceListener.onTurboStateList. The listener gets
     * the field itself, which the next decode clears and refills. An incomplete reply raises
     * timedCount and calls sendPosition with it and 2.
     */
    public final void handleIndexList() {
        int key2 = 0xB0;
        PendingCommand fullPacket = pendingCommands.get(key2);
        if (!isCommandReady(key2) || fullPacket == null) {
            CommandSender.getInstance().timedCount++;
            CommandSender.getInstance().sendPosition(CommandSender.getInstance().timedCount, 2);
            return;
        }
        indexList.clear();
        int[] values = fullPacket.values;
        CommandSender.getInstance().timedCount = 0;
        if (values != null && values.length > 1) {
            ArrayList<Integer> temp = new ArrayList<>();
            for (int i = 1; i < values.length; i++) {
                temp.add(values[i]);
            }
            while (temp.size() > 0) {
                if (temp.get(0) > 128) {
                    int column = temp.get(0) - 128;
                    for (int j = 0; j < column - 1 && !indexList.isEmpty(); j++) {
                        indexList.add(indexList.get(indexList.size() - 1) + 1);
                    }
                } else {
                    indexList.add(temp.get(0));
                }
                temp.remove(0);
            }
            if (deviceListener != null) {
                deviceListener.onTurboStateList(this.indexList);
            }
        }
    }

    /**
     * Decodes the 0xB0 reply for the speed sequence into defaultValues with the same run-length
     * rule, skipping index 0, and passes it to device.onBeforeKeyList when non-empty.
     * handleDefaultValues uses this list for its substitutions, so this reply has to arrive first
     * for them to apply. An incomplete reply raises positionCount and calls sendSpeedPosition with
     * it and 3.
     */
    public final void handleIndexListAlt() {
        int key2 = 0xB0;
        PendingCommand fullPacket = pendingCommands.get(key2);
        if (!isCommandReady(key2) || fullPacket == null) {
            CommandSender.getInstance().positionCount++;
            CommandSender.getInstance().sendSpeedPosition(CommandSender.getInstance().positionCount, 3);
            return;
        }
        defaultValues.clear();
        int[] values = fullPacket.values;
        CommandSender.getInstance().positionCount = 0;
        if (values != null && values.length > 1) {
            ArrayList<Integer> temp = new ArrayList<>();
            for (int i = 1; i < values.length; i++) {
                temp.add(values[i]);
            }
            while (temp.size() > 0) {
                if (temp.get(0) > 128) {
                    int column = temp.get(0) - 128;
                    for (int j = 0; j < column - 1 && !defaultValues.isEmpty(); j++) {
                        defaultValues.add(defaultValues.get(defaultValues.size() - 1) + 1);
                    }
                } else {
                    defaultValues.add(temp.get(0));
                }
                temp.remove(0);
            }
            if (device != null) {
                if (defaultValues.size() > 0) {
                    device.onBeforeKeyList(defaultValues);
                }
            }
        }
    }

    /**
     * Builds rawValues from the 0xB6 reply and passes it to device.onAutoStateList at stage 5. An
     * incomplete reply raises modeCount and calls sendTimedCommand with it; a complete one resets
     * it to 0.
     */
    public final void handleDefaultValues() {
        int key2 = 0xB6;
        PendingCommand fullPacket = pendingCommands.get(key2);
        if (!isCommandReady(key2) || fullPacket == null) {
            CommandSender.getInstance().modeCount++;
            CommandSender.getInstance().sendTimedCommand(CommandSender.getInstance().modeCount);
            return;
        }
        rawValues.clear();
        int[] values = fullPacket.values;
        CommandSender.getInstance().modeCount = 0;
        // an empty packet falls back to the stored default values
        if (values.length == 0) {
            for (int i = 0; i < defaultValues.size(); i++) {
                rawValues.add(defaultValues.get(i));
            }
        } else {
            for (int value : values) {
                rawValues.add(value);
            }
            if (defaultValues.size() > 0) {
                // Zeros are replaced position by position where a default exists: raw 0, 5, 0 with
                // defaults 7, 8 becomes 7, 5, 0, the last zero staying because there is no third
                // default.
                for (int i = 0; i < rawValues.size(); i++) {
                    if (rawValues.get(i) == 0 && i < defaultValues.size()) {
                        rawValues.set(i, defaultValues.get(i));
                    }
                }
            }
        }
        if (device != null) {
            RemoteController.getInstance().setStage(5);
            device.onAutoStateList(rawValues);
        }
    }

    /**
     * Decodes the 0xB0 reply for the status sequence into capability flags, each 0 or 1, sent as
     * JSON to keyListener.onMotorStatus at stage 6. Fewer than ten values leave every flag 0, and
     * an incomplete reply returns with no re-request. A long enough reply also sets
     * CommandSender.useBinaryPayload, which changes how dispatch sizes later 0xB5 replies.
     */
    public final void handleDeviceInfo() {
        int key2 = 0xB0;
        PendingCommand fullPacket = pendingCommands.get(key2);
        if (!isCommandReady(key2) || fullPacket == null) {
            return;
        }
        int[] array = fullPacket.values;
        int unset = 0;
        int[] keys = new int[]{unset, unset, unset};
        int[] trigger = new int[]{unset, unset, unset};
        int[] motor = new int[]{unset, unset, unset, unset, unset};
        int[] macro = new int[]{unset, unset, unset, unset, unset, unset, unset, unset, unset};
        int[] lamp = new int[]{unset, unset, unset, unset, unset};
        int changeKey = unset;
        int turbo = unset;
        int importOta = unset;
        int extraFunc = unset;
        int motionSensing = unset;
        if (array.length >= 10) {
            // In each group the first entry is 1 whenever the source value is non-zero and the
            // others copy single characters of its binary string; motor, macro and lamp read from
            // character 7 downwards, so their entry 1 is the rightmost character.
            changeKey = array[5] > 0 ? 1 : 0;
            int binInt0 = array[0];
            if (binInt0 > 0) {
                String binStr0 = BitUtils.toBinary(binInt0);
                keys[0] = 1;
                keys[1] = String.valueOf(binStr0.charAt(6)).equals("1") ? 1 : 0;
                keys[2] = String.valueOf(binStr0.charAt(7)).equals("1") ? 1 : 0;
            }
            int binInt1 = array[1];
            if (binInt1 > 0) {
                String binStr1 = BitUtils.toBinary(binInt1);
                trigger[0] = 1;
                trigger[1] = String.valueOf(binStr1.charAt(6)).equals("1") ? 1 : 0;
                trigger[2] = String.valueOf(binStr1.charAt(7)).equals("1") ? 1 : 0;
            }
            int binInt2 = array[2];
            if (binInt2 > 0) {
                String binStr2 = BitUtils.toBinary(binInt2);
                motor[0] = 1;
                motor[1] = String.valueOf(binStr2.charAt(7)).equals("1") ? 1 : 0;
                motor[2] = String.valueOf(binStr2.charAt(6)).equals("1") ? 1 : 0;
                motor[3] = String.valueOf(binStr2.charAt(5)).equals("1") ? 1 : 0;
                motor[4] = String.valueOf(binStr2.charAt(4)).equals("1") ? 1 : 0;
            }
            turbo = array[3] > 0 ? 1 : 0;
            int macroBool = array[4];

            if (macroBool > 0) {
                String complexBits = BitUtils.toBinary(macroBool);
                macro[0] = 1;
                macro[1] = String.valueOf(complexBits.charAt(7)).equals("1") ? 1 : 0;
                macro[2] = String.valueOf(complexBits.charAt(6)).equals("1") ? 1 : 0;
                macro[3] = String.valueOf(complexBits.charAt(5)).equals("1") ? 1 : 0;
                macro[4] = String.valueOf(complexBits.charAt(4)).equals("1") ? 1 : 0;
                macro[5] = String.valueOf(complexBits.charAt(3)).equals("1") ? 1 : 0;
                macro[6] = String.valueOf(complexBits.charAt(2)).equals("1") ? 1 : 0;
                macro[7] = String.valueOf(complexBits.charAt(1)).equals("1") ? 1 : 0;
                macro[8] = String.valueOf(complexBits.charAt(0)).equals("1") ? 1 : 0;
            }

            int lampBool = array[6];
            if (lampBool > 0) {
                String complexBits = BitUtils.toBinary(lampBool);
                lamp[0] = 1;
                lamp[1] = String.valueOf(complexBits.charAt(7)).equals("1") ? 1 : 0;
                lamp[2] = String.valueOf(complexBits.charAt(6)).equals("1") ? 1 : 0;
                lamp[3] = String.valueOf(complexBits.charAt(5)).equals("1") ? 1 : 0;
                lamp[4] = String.valueOf(complexBits.charAt(4)).equals("1") ? 1 : 0;
            }
            // OTA support is character 0 of index 8; character 6 of index 7 feeds both the
            // step-extension flag and useBinaryPayload.
            String basic = BitUtils.toBinary(array[8]);
            importOta = String.valueOf(basic.charAt(0)).equals("1") ? 1 : 0;

            String extraFunction = BitUtils.toBinary(array[7]);
            extraFunc = String.valueOf(extraFunction.charAt(6)).equals("1") ? 1 : 0;
            CommandSender.getInstance().useBinaryPayload = String.valueOf(extraFunction.charAt(6)).equals("1");
            motionSensing = array[9] > 0 ? 1 : 0;
        }
        JSONObject keyFlagsObj = new JSONObject();
        JSONArray rockerArray = new JSONArray();
        JSONArray triggerArray = new JSONArray();
        JSONArray motorArray = new JSONArray();
        JSONArray macroArray = new JSONArray();
        JSONArray lampArray = new JSONArray();
        // With no keyListener nothing is built or sent and the stage is left as it was.
        if (keyListener != null) {
            try {
                for (int i = 0; i < keys.length; i++) {
                    rockerArray.put(keys[i]);
                }
                for (int i = 0; i < trigger.length; i++) {
                    triggerArray.put(trigger[i]);
                }
                for (int i = 0; i < motor.length; i++) {
                    motorArray.put(motor[i]);
                }
                for (int i = 0; i < macro.length; i++) {
                    macroArray.put(macro[i]);
                }
                for (int i = 0; i < lamp.length; i++) {
                    lampArray.put(lamp[i]);
                }
                keyFlagsObj.put("isHasOta", importOta);
                keyFlagsObj.put("isHasChangeKey", changeKey);
                keyFlagsObj.put("rockerArray", rockerArray);
                keyFlagsObj.put("triggerArray", triggerArray);
                keyFlagsObj.put("motorArray", motorArray);
                keyFlagsObj.put("isHasTurbo", turbo);
                keyFlagsObj.put("macroArray", macroArray);
                keyFlagsObj.put("isSupportStepExtension", extraFunc);
                keyFlagsObj.put("lamplightArray", lampArray);
                keyFlagsObj.put("isHasSensor", motionSensing);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Stage 6 is set only after the JSON is complete.
            RemoteController.getInstance().setStage(6);
            if (keyListener != null) {
                keyListener.onMotorStatus(keyFlagsObj.toString());
            }
        }
    }


    //true unless the command is still waiting for more data
    public final boolean isCommandReady(int commandCode) {
        // A code with no entry counts as ready; callers also require the packet they fetched to be
        // non-null, so a missing entry still sends them down their not-ready path.
        if (!pendingCommands.containsKey(commandCode)) return true;
        PendingCommand packet = pendingCommands.get(commandCode);
        assert packet != null;
        // Once filled reaches capacity the entry is removed, so the next reply with this code
        // starts a fresh buffer.
        if (packet.capacity <= packet.filled) {
            pendingCommands.remove(commandCode);
            return true;
        }
        return false;
    }

    /**
     * Decodes the 0x1D reply; dispatch calls it only for profile type 2. Character 3 of the
     * index-3 binary string selects stages 1 to 4 when 1 and 5 to 8 otherwise. Within a group,
     * all-zero characters 0 to 2 give the first stage; otherwise the first of characters 2, 1, 0
     * that is 1 adds 1, 2 or 3. For 00110000, characters 3 and 2 are 1, so stage 2.
     */
    public final void handleModeStatus(){
        int key = 0x1D;
        PendingCommand fullPacket = pendingCommands.get(key);
        if (!isCommandReady(key) || fullPacket == null) {
            return;
        }
        int[] data = fullPacket.values;
        // Fewer than four values return with nothing reported.
        if (data.length < 4) {
            return;
        }
        String sourceStr = BitUtils.toBinary(data[3]);
        String zeroByte = sourceStr.substring(3, 4);
        String firstByte = sourceStr.substring(2, 3);
        String secondByte = sourceStr.substring(1, 2);
        String thirdByte = sourceStr.substring(0, 1);
        if (deviceListener != null && zeroByte.equals("1")) {
            if ("0".equals(firstByte) && secondByte.equals("0") && thirdByte.equals("0")) {
                deviceListener.onOtaStage(1);
            } else if (firstByte.equals("1")) {
                deviceListener.onOtaStage(2);
            } else if (secondByte.equals("1")) {
                deviceListener.onOtaStage(3);
            } else if (thirdByte.equals("1")) {
                deviceListener.onOtaStage(4);
            }
        } else if (deviceListener != null) {
            if (firstByte.equals("0") && secondByte.equals("0") && thirdByte.equals("0")) {
                deviceListener.onOtaStage(5);
            } else if (firstByte.equals("1")) {
                deviceListener.onOtaStage(6);
            } else if (secondByte.equals("1")) {
                deviceListener.onOtaStage(7);
            } else if (thirdByte.equals("1")) {
                deviceListener.onOtaStage(8);
            }
        }
        if (data.length >= 9) {
            {
                // Battery is reported only while statusCount is 0; storing index 8 there blocks
                // later reports, except that a reading of 0 keeps it at 0 so the next reply
                // reports again.
                if (CommandSender.getInstance().statusCount == 0) {
                    CommandSender.getInstance().statusCount = data[8];
                    int electricity = data[8];

                    if (deviceListener != null) {
                        deviceListener.onElectricity(electricity);
                    }
                }
            }
        }
    }


}
