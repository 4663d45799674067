// Stand-in for Flutter's embedding (io.flutter.*), which no registry here serves. It joins two
// BinaryMessenger ends: the platform's (getBinaryMessenger) and Dart's (getDartMessenger, which the
// real engine keeps inside the Dart VM). A message sent from one end reaches the handler that the
// other end set for the channel, on the main thread; with no handler there, the reply is null.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
    private static final String TAG = "DartExecutor";

    private final End platformEnd = new End("platform");
    private final End dartEnd = new End("dart");

    public DartExecutor() {
        platformEnd.other = dartEnd;
        dartEnd.other = platformEnd;
    }

    public BinaryMessenger getBinaryMessenger() {
        return platformEnd;
    }

    /** The Dart side's messenger, through which the Dart end calls and answers channels. */
    public BinaryMessenger getDartMessenger() {
        return dartEnd;
    }

    private static final class End implements BinaryMessenger {
        private final String side;
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        private final Handler mainThread = new Handler(Looper.getMainLooper());
        private End other;

        End(String side) {
            this.side = side;
        }

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            BinaryReply reply = callback != null ? callback : ignored -> { };
            mainThread.post(() -> {
                BinaryMessageHandler handler = other.handlers.get(channel);
                if (handler == null) {
                    reply.reply(null);
                } else {
                    handler.onMessage(message, reply);
                }
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            Log.i(TAG, "Handler " + (handler == null ? "removed from" : "set on") + " " + side + " channel " + channel);
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
