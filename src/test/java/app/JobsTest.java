/*
 * Drives each method-channel job end to end. A fresh DartSide per test connects, issues a call by
 * name and checks the answer the app sends back after talking to DartSide's gamepad. Write jobs
 * are checked by reading the same setting back. Events such as testData and OTA progress are read
 * from the list DartSide collects. The turbo and macro write tests first call the matching
 * support-list read.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import a7.k_2;
import app.device.CommandSender;
import com.example.pxngamehall.MainActivity;
import host.DartSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One test a method-channel job, through MainActivity, the channel stand-ins and the gamepad. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The sixteen key codes the gamepad reports as its key list; the turbo and macro support lists
     * are built from parts of it.
     */
    static final List<Integer> KEYS = List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);

    DartSide dart;

    /**
     * A new DartSide for every test, so collected events start empty each time.
     */
    @Before
    public void start() {
        dart = new DartSide();
    }

    /** The argument of the last event of that name. */
    Object event(String name) {
        // Overwrites on each match, so null means no such event. The argument map is indexed by
        // the same name, so the OTA result, sent under the empty name, is read with event("").
        Object argument = null;
        for (Object event : dart.events) {
            Map<?, ?> map = (Map<?, ?>) event;
            if (name.equals(map.get("event"))) {
                argument = ((Map<?, ?>) map.get("argument")).get(name);
            }
        }
        return argument;
    }

    /**
     * stopScan answers true even after a connection has been made.
     */
    @Test
    public void stopScanAnswersTrueAndUnknownMethodIsNotImplementedOnce() {
        dart.connect();
        assertEquals(true, dart.call("stopScan", null));
        // the device's answer to an earlier call does not answer the unknown one again
        k_2.send(MainActivity.METHOD_CHANNEL, "readDeviceInfo", null, new DartSide.Reply());
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("startGame", null));
    }

    /**
     * startScan stays unanswered until the permission result arrives. After grant the gamepad is
     * found and connected, the reply becomes true, and the last connectionState event is true.
     */
    @Test
    public void startScanAsksForPermissionThenScansAndConnects() {
        DartSide.Reply reply = dart.send("startScan", Map.of("bleNameList", List.of("gamepad")));
        assertFalse(reply.answered);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(dart.activity).getLastRequestedPermission().requestedPermissions);
        dart.grant();
        dart.await(reply);
        assertEquals(true, reply.value);
        assertEquals(true, event("connectionState"));
    }

    /**
     * Three ways to false: no bleNameList in the arguments, one of the two permissions denied
     * under request code 1, and the Bluetooth adapter switched off before connecting.
     */
    @Test
    public void startScanAnswersFalseWithoutNamesPermissionOrBluetooth() {
        assertEquals(false, dart.call("startScan", Map.of()));
        DartSide.Reply denied = dart.send("startScan", Map.of("bleNameList", List.of("gamepad")));
        dart.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        dart.await(denied);
        assertEquals(false, denied.value);
        shadowOf(dart.activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        assertEquals(false, dart.connect());
    }

    /**
     * The gamepad reports mode 1 and version 1.05, returned as a two-key map.
     */
    @Test
    public void readDeviceInfo() {
        dart.connect();
        assertEquals(Map.of("mode", 1, "version", "1.05"), dart.call("readDeviceInfo", null));
    }

    @Test
    public void getElectricity() {
        dart.connect();
        assertEquals(80, dart.call("getElectricity", null));
    }

    @Test
    public void readDeviceBeforeKeyChangeList() {
        dart.connect();
        assertEquals(KEYS, dart.call("readDeviceBeforeKeyChangeList", null));
    }

    /**
     * Swaps the first two keys; the write answers 1, and the after list then reads back with the
     * swap.
     */
    @Test
    public void writeDeviceKeyChangeDataReadsBackAsAfterList() {
        dart.connect();
        dart.call("readDeviceBeforeKeyChangeList", null);
        List<Integer> after = new ArrayList<>(KEYS);
        after.set(0, 2);
        after.set(1, 1);
        assertEquals(1, dart.call("writeDeviceKeyChangeData", Map.of("before", new ArrayList<>(KEYS), "after", new ArrayList<>(after))));
        assertEquals(after, dart.call("readDeviceAfterKeyChangeList", null));
    }

    /**
     * Returns two lists: turbo support for the first twelve keys and auto support for the first
     * eight, the lengths the turbo write test uses.
     */
    @Test
    public void readDeviceSupportTurboList() {
        dart.connect();
        assertEquals(List.of(KEYS.subList(0, 12), KEYS.subList(0, 8)), dart.call("readDeviceSupportTurboList", null));
    }

    /**
     * Twelve turbo states and eight auto states, as the support lists give; the write answers 5,
     * and the read returns both lists and speed 150 as one list.
     */
    @Test
    public void writeDeviceTurboDataReadsBack() {
        dart.connect();
        dart.call("readDeviceSupportTurboList", null);
        List<Integer> turbo = List.of(1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        List<Integer> auto = List.of(0, 1, 0, 0, 0, 0, 0, 1);
        assertEquals(5, dart.call("writeDeviceTurboData", Map.of("turboStateList", new ArrayList<>(turbo), "autoStateList", new ArrayList<>(auto), "turboSpeed", 150)));
        assertEquals(List.of(turbo, auto, 150), dart.call("readDeviceTurboData", null));
    }

    /**
     * getMotor returns JSONObject text, so the expected value goes through JSONObject too, giving
     * the same key order and format; the write answers 4.
     */
    @Test
    public void writeDeviceMotorDataReadsBackWithGetMotor() throws Exception {
        dart.connect();
        String motor = "{\"motor1\":40,\"motor2\":60,\"motor3\":80,\"motor4\":100,\"autoShutdownTime\":10}";
        assertEquals(4, dart.call("writeDeviceMotorData", Map.of("motorData", motor)));
        assertEquals(new JSONObject(motor).toString(), dart.call("getMotor", null));
    }

    /**
     * All thirteen trigger fields round-trip; the text read back must equal the written JSON text
     * exactly, key order included, and the write answers 3.
     */
    @Test
    public void writeDeviceTriggerDataReadsBack() throws Exception {
        dart.connect();
        JSONObject trigger = new JSONObject().put("leftTriggerMinDeadZone", 5).put("leftTriggerMaxDeadZone", 95).put("leftTriggerX1", 10)
                .put("leftTriggerY1", 20).put("leftTriggerX2", 80).put("leftTriggerY2", 90).put("triggerExchange", 1)
                .put("rightTriggerMinDeadZone", 6).put("rightTriggerMaxDeadZone", 94).put("rightTriggerX1", 11)
                .put("rightTriggerY1", 21).put("rightTriggerX2", 81).put("rightTriggerY2", 91);
        assertEquals(3, dart.call("writeDeviceTriggerData", Map.of("triggerData", trigger.toString())));
        assertEquals(trigger.toString(), dart.call("readDeviceTriggerData", null));
    }

    /**
     * Seventeen rocker fields; readDeviceRockerData and getHandle both return the written text.
     */
    @Test
    public void writeDeviceRockerDataReadsBackWithReadDeviceRockerDataAndGetHandle() throws Exception {
        dart.connect();
        JSONObject rocker = new JSONObject().put("leftRockerMidpointDeadZone", 8).put("leftRockerEdgeDeadZone", 92).put("leftRockerX1", 15)
                .put("leftRockerY1", 25).put("leftRockerX2", 75).put("leftRockerY2", 85).put("leftRockerXReverse", 1)
                .put("leftRockerYReverse", 0).put("rockerExchange", 1).put("rightRockerMidpointDeadZone", 9)
                .put("rightRockerEdgeDeadZone", 91).put("rightRockerX1", 16).put("rightRockerY1", 26).put("rightRockerX2", 76)
                .put("rightRockerY2", 86).put("rightRockerXReverse", 0).put("rightRockerYReverse", 1);
        assertEquals(2, dart.call("writeDeviceRockerData", Map.of("rockerData", rocker.toString())));
        assertEquals(rocker.toString(), dart.call("readDeviceRockerData", null));
        assertEquals(rocker.toString(), dart.call("getHandle", null));
    }

    /**
     * The sixteen keys plus 18 and 19, with no 17, which is why each macro step list has eighteen
     * entries.
     */
    @Test
    public void readDeviceSupportMacroList() {
        dart.connect();
        List<Integer> keys = new ArrayList<>(KEYS);
        keys.addAll(List.of(18, 19));
        assertEquals(keys, dart.call("readDeviceSupportMacroList", null));
    }

    /**
     * Three steps, each with one entry per supported macro key; the write answers 7, and reading
     * index 2 returns the same text.
     */
    @Test
    public void writeDeviceMacroDataReadsBack() throws Exception {
        dart.connect();
        dart.call("readDeviceSupportMacroList", null);
        JSONObject macro = new JSONObject("{\"macroData\":["
                + "{\"stepStateList\":[1,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,3],\"stepTime\":100},"
                + "{\"stepStateList\":[0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,5,0],\"stepTime\":250},"
                + "{\"stepStateList\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,8,1],\"stepTime\":40}],"
                + "\"macroIndex\":2,\"cycleTime\":1000,\"burstMode\":1,\"stepNumber\":3}");
        assertEquals(7, dart.call("writeDeviceMacroData", Map.of("macroData", macro.toString())));
        assertEquals(macro.toString(), dart.call("readDeviceMacroData", Map.of("macroIndex", 2)));
    }

    /**
     * Pressing keys 5 and 18 and letting 100 ms pass yields a testData event with both codes in
     * press order.
     */
    @Test
    public void testModeSendsKeyPressesAsTestData() {
        dart.connect();
        assertEquals(true, dart.call("enterCKDeviceTestMode", null));
        dart.gamepad.press(5, 18);
        dart.run(100);
        assertEquals(List.of(5, 18), event("testData"));
        assertEquals(true, dart.call("exitCKDeviceTestMode", null));
    }

    /**
     * The heartbeat's running flag is on only between entering and leaving operation mode.
     */
    @Test
    public void operationModeRunsTheHeartbeatUntilExit() {
        dart.connect();
        assertEquals(true, dart.call("enterCKDeviceOperationMode", null));
        assertTrue(CommandSender.getInstance().running);
        assertEquals(true, dart.call("exitCKDeviceOperationMode", null));
        assertFalse(CommandSender.getInstance().running);
    }

    /**
     * 40 bytes make 3 packets of at most 15, as setOtaData answers. After startOTA the gamepad
     * holds all 40 bytes, progress has reached 100, the finish event has fired, and the result
     * under the empty event name reports success.
     */
    @Test
    public void otaSendsTheImageAndReportsProgress() {
        dart.connect();
        assertEquals(true, dart.call("initOtaManager", null));
        assertEquals(3, dart.call("setOtaData", new byte[40]));
        assertEquals(6, dart.call("startOTA", null));
        assertEquals(40, dart.gamepad.firmwareSize());
        assertEquals(100, event("onOtaProgress"));
        assertEquals("onOtaAllFinish", event("onOtaAllFinish"));
        assertEquals(true, ((Map<?, ?>) event("")).get("success"));
        dart.call("release", null);
    }

    @Test
    public void writeCKDeviceResetFactory() {
        dart.connect();
        assertEquals(true, dart.call("writeCKDeviceResetFactory", null));
    }

    /**
     * writeDeviceRockerData without rockerData gets a null answer, and the next call still gets
     * its own answer.
     */
    @Test
    public void callWithoutItsArgumentLeavesTheAppAnswering() {
        dart.connect();
        assertNull(dart.call("writeDeviceRockerData", Map.of()));
        assertEquals(Map.of("mode", 1, "version", "1.05"), dart.call("readDeviceInfo", null));
    }
}
