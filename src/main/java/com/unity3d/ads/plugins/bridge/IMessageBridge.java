package com.unity3d.ads.plugins.bridge;

/**
 * Carries a command from Android to Unity and returns Unity's answer.
 */
public interface IMessageBridge {

    String SendMessage2Unity(String message);
}
