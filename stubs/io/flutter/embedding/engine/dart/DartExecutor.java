/*
 * Stand-in for the Flutter embedding's DartExecutor, the messenger that channels are set on; no
 * registry here serves it. It keeps each channel's handler by name and plays the Dart side's part:
 * invoke a method and get its reply, attach and detach an event sink.
 */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** The Dart side calls method on the named channel; the reply goes to result. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }

    /** The Dart side starts listening on the named event channel. */
    public void listen(String channel, EventChannel.EventSink sink) {
        streamHandlers.get(channel).onListen(null, sink);
    }

    /** The Dart side stops listening on the named event channel. */
    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
