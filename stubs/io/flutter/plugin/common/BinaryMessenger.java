// Stand-in for Flutter's embedding (io.flutter.*), which no registry here serves: one end of the
// engine's link between the platform and Dart. Messages are objects (MethodCall, reply envelopes),
// not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Delivers message to the handler that the other end set for channel; no handler replies null. */
    void send(String channel, Object message, BinaryReply callback);

    /** Handles messages that the other end sends on channel; null removes the handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
