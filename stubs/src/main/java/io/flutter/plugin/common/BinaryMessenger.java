// Stand-in for the Flutter embedding: the engine's messenger, through which channels register
// their handlers. A handler is a MethodChannel.MethodCallHandler or an EventChannel.StreamHandler;
// null removes it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Flutter takes a BinaryMessageHandler here.
     */
    void setMessageHandler(String channel, Object handler);
}
