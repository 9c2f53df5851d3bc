/*
 * Stand-in for the Flutter embedding's FlutterEngine, which no registry here serves: it only holds the
 * DartExecutor that the app's channels are set on.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
