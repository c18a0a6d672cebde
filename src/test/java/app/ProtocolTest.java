/*
 * Checks the byte-level rules the jobs rest on: PacketBuilder's sequence, length and checksum
 * fields, brand-dependent mode packets and the scrambling of writes. It also covers how
 * CommandDispatcher assembles multi-frame replies and run-length lists, and the payloads
 * RemoteController builds for settings. Tests either inspect packets left in BleManager's
 * writeQueue through queued, or pass frames built by reply straight to the dispatcher. Before
 * that, requestSent records which command each sequence answers.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import a7.k_2;
import app.device.BleManager;
import app.device.CommandDispatcher;
import app.device.CommandSender;
import app.device.PacketBuilder;
import app.telemetry.RemoteController;
import com.example.pxngamehall.MainActivity;
import host.DartSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The rules that the jobs rest on: packets, scrambling, reply frames, lists and settings bytes. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    DartSide dart;
    PacketBuilder builder;

    @Before
    public void start() {
        dart = new DartSide();
        builder = PacketBuilder.getInstance();
        CommandSender.getInstance();
    }

    /** The packets queued for the device with that command, as unsigned values. */
    List<int[]> queued(int command) {
        // Keeps queue order and matches on the first byte only, so packets from earlier calls in
        // the same test are returned too.
        List<int[]> packets = new ArrayList<>();
        for (byte[] packet : BleManager.getInstance().writeQueue) {
            if ((packet[0] & 0xFF) == command) {
                packets.add(unsigned(packet));
            }
        }
        return packets;
    }

    /**
     * Java bytes are signed, so 0xB6 arrives as -74, and the mask turns it back into 182.
     */
    static int[] unsigned(byte[] packet) {
        int[] values = new int[packet.length];
        for (int i = 0; i < packet.length; i++) {
            values[i] = packet[i] & 0xFF;
        }
        return values;
    }

    /** A command 25 reply frame answering the request sent under sequence. */
    static int[] reply(int sequence, int... payload) {
        // reply(9, 5, 7, 8) gives 25, 0, 9, 0, 5, 7, 8, 0: bytes 1 and 3 and the last byte stay
        // zero.
        int[] frame = new int[payload.length + 5];
        frame[0] = 25;
        frame[2] = sequence;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    /**
     * Stores a one-byte request holding the command under the sequence byte, so a reply carrying
     * that sequence is matched to that command.
     */
    void requestSent(int sequence, int command) {
        BleManager.getInstance().pendingWrites.put((byte) sequence, new byte[]{(byte) command});
    }

    /**
     * Sequences alternate: odd ones go out plain and even ones with the top bit set, so 2 appears
     * as 130 and the heartbeat's 4 as 132.
     */
    @Test
    public void packetsCarryTheirLengthChecksumAndSequenceParity() {
        assertEquals(1, builder.nextSequence());
        assertEquals(130, builder.nextSequence());
        assertEquals(3, builder.nextSequence());
        byte[] heartbeat = builder.buildHeartbeatPacket();
        assertEquals(heartbeat.length, heartbeat[1]);
        assertEquals(132, heartbeat[2] & 0xFF);
        int[] values = unsigned(heartbeat);
        assertEquals(builder.checksum(Arrays.copyOf(values, values.length - 1)), values[values.length - 1]);
        byte[] write = builder.buildWritePacket(new int[]{1, 2, 3}, 0);
        // In a write packet the length fills only the low five bits of byte 1, so the upper three
        // are masked off before comparing.
        assertEquals(write.length, write[1] & 0x1F);
    }

    /**
     * Bytes 8 and 9 of the mode packet vary with Build.BRAND: mode 5 gives 0A 06 on meizu but 0A
     * 03 on google, and mode 1 is also checked under vivo.
     */
    @Test
    public void modePacketsAreAdjustedForBrandsButModesOneAndTwo() {
        ShadowBuild.setBrand("vivo");
        assertArrayEquals(new byte[]{0x0D, 0x06}, Arrays.copyOfRange(builder.buildModePacket(4), 8, 10));
        assertArrayEquals(new byte[]{0x02, 0x0E}, Arrays.copyOfRange(builder.buildModePacket(1), 8, 10));
        ShadowBuild.setBrand("meizu");
        assertArrayEquals(new byte[]{0x0A, 0x06}, Arrays.copyOfRange(builder.buildModePacket(5), 8, 10));
        ShadowBuild.setBrand("google");
        assertArrayEquals(new byte[]{0x0A, 0x03}, Arrays.copyOfRange(builder.buildModePacket(5), 8, 10));
    }

    /**
     * Two command 31 key frames go out through the real write path and come back as notifications.
     * The second has its checksum raised by one, so only the first, with keys 4 and 9, reaches a
     * testData event.
     */
    @Test
    public void scrambledWritesUnscrambleOnNotificationAndBadChecksumsAreIgnored() {
        dart.connect();
        BleManager ble = BleManager.getInstance();
        BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        int[][] keyFrames = {{31, 8, 0x55, 0xAA, 0, 4, 9}, {31, 8, 0x56, 0xAB, 0, 6, 7}};
        for (int[] frame : keyFrames) {
            byte[] packet = builder.toBytes(builder.appendChecksum(frame));
            if (frame[5] == 6) {
                packet[packet.length - 1]++;
            }
            ble.enqueue(packet);
            dart.run(30);
            byte[] wire = shadowOf(ble.gatt).getLatestWrittenBytes();
            // The written bytes must differ from the queued packet, so the notification path has
            // to undo the scrambling for the first frame to decode.
            assertFalse(Arrays.equals(packet, wire));
            notified.setValue(wire);
            ble.gattCallback.onCharacteristicChanged(ble.gatt, notified);
            dart.run(30);
        }
        List<Object> keyEvents = new ArrayList<>();
        for (Object event : dart.events) {
            if (event.toString().contains("testData")) {
                keyEvents.add(event);
            }
        }
        assertEquals(1, keyEvents.size());
        assertTrue(keyEvents.get(0).toString().contains("[4, 9]"));
    }

    /**
     * The first frame's leading 5 sets the capacity and stores 7 and 8; later frames carry data
     * only. Four more values would make 6, so that frame is dropped with filled still 2. Three
     * more fill exactly 5, complete the reply and clear the pending entry.
     */
    @Test
    public void replySplitOverFramesAndFrameDroppedPastCapacity() {
        CommandDispatcher dispatcher = CommandDispatcher.getInstance();
        requestSent(9, 0xB6);
        dispatcher.dispatch(reply(9, 5, 7, 8));
        assertTrue(dispatcher.rawValues.isEmpty());
        // the retry asks for the next frame
        assertEquals(1, queued(0xB6).get(queued(0xB6).size() - 1)[4]);
        dispatcher.dispatch(reply(9, 1, 2, 3, 4));
        assertEquals(2, dispatcher.pendingCommands.get(0xB6).filled);
        dispatcher.dispatch(reply(9, 1, 2, 3));
        assertEquals(List.of(7, 8, 1, 2, 3), dispatcher.rawValues);
        assertNull(dispatcher.pendingCommands.get(0xB6));
    }

    /**
     * A byte 128 + n makes the previous key a run of n, so 3 then 131 gives 3, 4, 5, and 10 then
     * 130 gives 10, 11. The builder field set to the reply's sequence selects the target list:
     * angleSequence for enabledKeys, offsetSequence for the rocker lists.
     */
    @Test
    public void runLengthListsContinueThePreviousEntryAbove128() {
        CommandDispatcher dispatcher = CommandDispatcher.getInstance();
        builder.angleSequence = 9;
        requestSent(9, 0xB0);
        // a marker before any entry adds nothing; 128 itself is a key
        dispatcher.dispatch(reply(9, 5, 0, 131, 3, 131, 128));
        assertEquals(List.of(3, 4, 5, 128), dispatcher.enabledKeys);
        builder.offsetSequence = 10;
        requestSent(10, 0xB0);
        // the first group holds byte 0's count; the value after it is skipped
        dispatcher.dispatch(reply(10, 6, 2, 5, 6, 9, 10, 130));
        assertEquals(List.of(5, 6), dispatcher.rockerValues);
        assertEquals(List.of(10, 11), dispatcher.rockerValuesAlt);
    }

    /**
     * Sixteen entries plus their count exceed fifteen values and need two 0x36 packets. The first
     * starts with count 16, then the swapped keys as 2 and 1, then zeros for unchanged keys,
     * including the 200 at index 2.
     */
    @Test
    public void keyChangeSendsUnchangedEntriesAsZeroInPacketsOfFifteen() {
        ArrayList<Integer> before = new ArrayList<>(JobsTest.KEYS);
        ArrayList<Integer> after = new ArrayList<>(before);
        Collections.swap(after, 0, 1);
        // equal keys above 127, each list holding its own
        before.set(2, 200);
        after.set(2, 200);
        RemoteController.getInstance().writeKeyChangeData(before, after);
        List<int[]> packets = queued(0x36);
        assertEquals(2, packets.size());
        assertArrayEquals(new int[]{16, 2, 1, 0, 0}, Arrays.copyOfRange(packets.get(0), 4, 9));
        assertEquals(CommandSender.getInstance().keyChangePacketCount, packets.size());
        // fourteen entries and their count fill exactly one packet
        RemoteController.getInstance().writeKeyChangeData(new ArrayList<>(before.subList(0, 14)), new ArrayList<>(after.subList(0, 14)));
        // Counts only the packets added by this second call.
        assertEquals(1, queued(0x36).size() - packets.size());
        assertEquals(1, CommandSender.getInstance().keyChangePacketCount);
    }

    @Test
    public void macroStepsGiveKeys18And19FourBits() {
        // enabledKeys is filled first because the step list's three entries match the three
        // enabled keys 1, 18 and 19.
        CommandDispatcher.getInstance().enabledKeys.addAll(List.of(1, 18, 19));
        RemoteController.getInstance().sendMacroData("{\"macroIndex\":1,\"cycleTime\":1000,\"burstMode\":1,\"stepNumber\":1,"
                + "\"macroData\":[{\"stepStateList\":[1,0,3],\"stepTime\":1000}]}");
        int[] packet = queued(0x35).get(0);
        assertEquals(1, packet[1] >> 5);
        // header 1 * 5 + 2, cycle 200 with burst bit, key 19 "0010" key 18 "1000" key 1 "1", time 200
        assertArrayEquals(new int[]{7, 200, 128, 0b001010001, 0, 0, 200, 0}, Arrays.copyOfRange(packet, 4, 12));
    }

    @Test
    public void motorShutdownTimeGoesAsFiveMillisecondTicksLowByteFirst() {
        RemoteController.getInstance().sendMotorConfig("{\"autoShutdownTime\":10}");
        RemoteController.getInstance().sendMotorConfig("{\"autoShutdownTime\":400000}");
        // 10 minutes are 120000 ticks, 0x0001D4C0
        assertArrayEquals(new int[]{0xC0, 0xD4, 0x01, 0x00}, Arrays.copyOfRange(queued(0x33).get(0), 9, 13));
        assertArrayEquals(new int[]{255, 255, 255, 255}, Arrays.copyOfRange(queued(0x33).get(1), 9, 13));
    }

    @Test
    public void rockerAndTriggerFlagBytes() {
        RemoteController.getInstance().sendRockerConfig("{\"rockerExchange\":1,\"leftRockerXReverse\":1,\"rightRockerYReverse\":1}");
        RemoteController.getInstance().sendTriggerConfig("{\"triggerExchange\":1}");
        // Exchange and reverse flags arrive as bits of single bytes: bytes 11 and 18 of the 0x31
        // rocker packet and byte 11 of the 0x32 trigger packet.
        int[] rocker = queued(0x31).get(0);
        assertEquals(0b101, rocker[11]);
        assertEquals(0b110, rocker[18]);
        assertEquals(0b100, queued(0x32).get(0)[11]);
    }

    /**
     * After a drop with status 133 the app must close that BluetoothGatt. With the gamepad
     * refusing connections, startScan answers false once ten more seconds have run.
     */
    @Test
    public void connectTimeoutAnswersFalse() {
        dart.gamepad.acceptsConnections = false;
        dart.grant();
        DartSide.Reply reply = new DartSide.Reply();
        k_2.send(MainActivity.METHOD_CHANNEL, "startScan", Map.of("bleNameList", List.of("gamepad")), reply);
        dart.run(100);
        // a link that drops before discovery is closed before the next attempt
        BluetoothGatt dropped = BleManager.getInstance().gatt;
        BleManager.getInstance().gattCallback.onConnectionStateChange(dropped, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(dropped).isClosed());
        dart.run(10000);
        assertEquals(false, reply.value);
    }
}
