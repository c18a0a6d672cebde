package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import a7.d_2;
import a7.k_2;
import app.device.BleManager;
import app.device.CommandDispatcher;
import app.device.CommandSender;
import app.device.PacketBuilder;
import com.example.pxngamehall.MainActivity;
import gamepad.Gamepad;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Dart side of the app: starts MainActivity under Robolectric as a new process
 * would, with Bluetooth on and the gamepad stand-in in range, then sends method-channel calls and
 * collects the events. The main looper runs only while this drives it.
 */
public class DartSide {

    public static final String NOT_IMPLEMENTED = "not implemented";

    public final Gamepad gamepad;
    public final MainActivity activity;
    public final List<Object> events = new ArrayList<>();

    public DartSide() {
        // a new process: no singleton of the last run
        BleManager.instance = null;
        CommandSender.instance = null;
        CommandDispatcher.instance = null;
        PacketBuilder.instance = null;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        gamepad = new Gamepad(context);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        d_2.listen(MainActivity.EVENT_CHANNEL, events::add);
    }

    /** The answer to one call, once it comes. */
    public static class Reply implements k_2.d_2 {
        public boolean answered;
        public Object value;

        @Override
        public void a(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void c() {
            a(NOT_IMPLEMENTED);
        }
    }

    /** Sends a call and runs until it is answered, or for five seconds. */
    public Reply send(String method, Object arguments) {
        Reply reply = new Reply();
        k_2.send(MainActivity.METHOD_CHANNEL, method, arguments, reply);
        await(reply);
        return reply;
    }

    /** The answer to a call, or null when none came. */
    public Object call(String method, Object arguments) {
        return send(method, arguments).value;
    }

    /** Grants the permissions that startScan asked for, as the user would. */
    public void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    /** Grants the permission and connects to the gamepad. */
    public Object connect() {
        grant();
        return call("startScan", Map.of("bleNameList", List.of("gamepad")));
    }

    /** Runs until reply is answered or five seconds pass, then half a second more for what follows. */
    public void await(Reply reply) {
        for (int time = 0; time < 5000 && !reply.answered; time += 10) {
            run(10);
        }
        run(500);
    }

    /**
     * Runs the main looper for ms milliseconds of its clock, letting real time pass too for the
     * thread that BleManager starts on connection.
     */
    public void run(long ms) {
        for (long time = 0; time < ms; time += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
