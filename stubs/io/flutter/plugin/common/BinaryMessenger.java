// Plain stand-in for the Flutter engine's BinaryMessenger: keeps the handlers that channels register.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
