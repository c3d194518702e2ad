// Stand-in for the Flutter engine's side of the messenger: it keeps each channel's handler and
// delivers the Dart side's method calls, listens and cancels to it, as the engine would.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class StandInMessenger implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    @Override
    public synchronized void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public synchronized boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Sends a method call; with no handler on the channel the call is not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        // Handlers run on the caller's thread with the very objects passed, where the Flutter
        // engine decodes through the channel codec and calls handlers on the platform thread.
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /** Subscribes to an event channel; answers false when nothing handles it. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        Object handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (!(handler instanceof EventChannel.StreamHandler)) {
            return false;
        }
        ((EventChannel.StreamHandler) handler).onListen(arguments, sink);
        return true;
    }

    public boolean cancel(String channel, Object arguments) {
        Object handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (!(handler instanceof EventChannel.StreamHandler)) {
            return false;
        }
        ((EventChannel.StreamHandler) handler).onCancel(arguments);
        return true;
    }
}
