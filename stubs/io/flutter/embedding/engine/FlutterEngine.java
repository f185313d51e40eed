// Stand-in of the Flutter embedding's FlutterEngine (the real library is not here): it only holds
// the DartExecutor whose messenger carries the platform channels.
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
