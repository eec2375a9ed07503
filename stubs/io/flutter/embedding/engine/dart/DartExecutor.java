// Plain stand-in for the Flutter engine's DartExecutor: the messenger, and the Dart side that calls
// a channel's method or listens to an event channel.
package io.flutter.embedding.engine.dart;

import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Arguments reach the handler as the very same Java object. The engine encodes and
            // decodes them with the channel's codec, so values that a codec would convert or
            // reject pass here unchanged.
            handler.onMethodCall(new MethodCall(method, arguments), onMainThread(result));
        }
    }

    /** As in the engine, an answer sent from another thread than the main one throws. */
    private static MethodChannel.Result onMainThread(MethodChannel.Result result) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                check();
                result.success(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                check();
                result.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                check();
                result.notImplemented();
            }
        };
    }

    private static void check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException(
                    "Answered on " + Thread.currentThread().getName() + ", not the main thread");
        }
    }

    /**
     * Here onListen always gets null arguments.
     */
    public void listen(String channel, EventChannel.EventSink sink) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, sink);
    }
}
