package host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host run: starts the app under Robolectric and plays the Dart side from the file that
 * -Dcalls names, printing each answer and event. A line is a method name and its JSON arguments
 * (a JSON array goes as bytes, as a Dart Uint8List would); "grant" grants the permission that
 * startScan asked for, "press K..." has the gamepad press keys, "wait MS" lets time pass, and #
 * starts a comment. Run: mvn -q test -Dtest=HostRun -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        DartSide dart = new DartSide();
        Map<DartSide.Reply, String> waiting = new LinkedHashMap<>();
        int printedEvents = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            if (words[0].equals("grant")) {
                dart.grant();
                dart.run(1000);
            } else if (words[0].equals("press")) {
                String[] keys = words[1].split("\\s+");
                int[] codes = new int[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    codes[i] = Integer.parseInt(keys[i]);
                }
                dart.gamepad.press(codes);
                dart.run(100);
            } else if (words[0].equals("wait")) {
                dart.run(Long.parseLong(words[1]));
            } else {
                Object arguments = words.length > 1 ? toDart(new JSONTokener(words[1]).nextValue(), true) : null;
                waiting.put(dart.send(words[0], arguments), words[0]);
            }
            for (Iterator<Map.Entry<DartSide.Reply, String>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<DartSide.Reply, String> entry = it.next();
                if (entry.getKey().answered) {
                    System.out.println("< " + entry.getValue() + ": " + entry.getKey().value);
                    it.remove();
                }
            }
            for (; printedEvents < dart.events.size(); printedEvents++) {
                System.out.println("  event " + dart.events.get(printedEvents));
            }
        }
        for (String method : waiting.values()) {
            System.out.println("< " + method + ": no answer");
        }
    }

    /** JSON as Flutter's codec hands it on: maps, lists, and bytes for a top-level array. */
    private static Object toDart(Object json, boolean topLevel) throws JSONException {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if (topLevel) {
                byte[] bytes = new byte[array.length()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) array.getInt(i);
                }
                return bytes;
            }
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toDart(array.get(i), false));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toDart(object.get(key), false));
            }
            return map;
        }
        return json;
    }
}
