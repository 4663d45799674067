// Stand-in for Flutter's embedding (io.flutter.*), which no registry here serves: the engine,
// reduced to the DartExecutor that joins the platform's channels to Dart's.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
