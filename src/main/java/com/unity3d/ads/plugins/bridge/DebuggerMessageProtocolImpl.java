package com.unity3d.ads.plugins.bridge;

/**
 * The mediation debugger's way to Unity, over the plugin's message bridge.
 */
public class DebuggerMessageProtocolImpl {

    private final IMessageBridge mMessageBridge;

    public DebuggerMessageProtocolImpl(IMessageBridge messageBridge) {
        mMessageBridge = messageBridge;
    }
}
