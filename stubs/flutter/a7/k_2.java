package a7;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's method channel, the host that carries the Dart side's calls.
 * Channels are found by name: send delivers a call as the engine would.
 */
public class k_2 {

    private static final Map<String, k_2> channels = new HashMap<>();

    private c_2 handler;

    public k_2(String name) {
        channels.put(name, this);
    }

    /** Sets the handler that answers this channel's calls. */
    public void e(c_2 handler) {
        this.handler = handler;
    }

    /** The host side: sends a call to the channel of that name. */
    public static void send(String channel, String method, Object arguments, d_2 result) {
        channels.get(channel).handler.a(new j_2(method, arguments), result);
    }

    public interface c_2 {
        void a(j_2 call, d_2 result);
    }

    /** The answer to one call. */
    public interface d_2 {
        void a(Object result);

        void c();
    }

    /** One call: a is the method name, b its arguments. */
    public static class j_2 {
        public final String a;
        public final Object b;

        public j_2(String method, Object arguments) {
            a = method;
            b = arguments;
        }

        /** The argument under key, when the arguments are a map. */
        @SuppressWarnings("unchecked")
        public <T> T a(String key) {
            return b instanceof Map ? (T) ((Map<?, ?>) b).get(key) : null;
        }
    }
}
