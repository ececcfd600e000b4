package wm.bci.stats;

import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Handler;

import wm.bci.internal.Jurno;

/**
 * Receives the events that the flow steps rewritten by FlowElementRedef hand on, and records them in the agent's log.
 */
public class EventStore {

    private static final EventStore EVENT_STORE = new EventStore();

    /**
     * Every caller gets this one shared instance.
     */
    public static EventStore bci_fs_handler() {
        return EVENT_STORE;
    }

    public void processEvent(Object[] event) {
        Jurno.logger().info("Flow step event: " + Arrays.deepToString(event));
        // Flushes after each event so a console log shows it at once; with no stream handler
        // nothing is flushed.
        Optional.ofNullable(Jurno.writer().getStreamHandler()).ifPresent(Handler::flush);
    }
}
