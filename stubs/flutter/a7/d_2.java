package a7;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's event channel, the host that streams events to the Dart side.
 * Channels are found by name: listen subscribes as the Dart side would.
 */
public class d_2 {

    private static final Map<String, d_2> channels = new HashMap<>();

    private d_3 handler;

    public d_2(String name) {
        channels.put(name, this);
    }

    /** Sets the handler that is told when the Dart side listens and cancels. */
    public void d(d_3 handler) {
        this.handler = handler;
    }

    /** The host side: listens to the events of the channel of that name. */
    public static void listen(String channel, b_2 sink) {
        channels.get(channel).handler.a(null, sink);
    }

    public interface d_3 {
        void a(Object arguments, b_2 events);

        void b(Object arguments);
    }

    /** Where the events go. */
    public interface b_2 {
        void a(Object event);
    }
}
