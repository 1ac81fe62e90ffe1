package com.unity3d.ads.plugins.jni;

/**
 * The command bridge between Unity and Android. Unity calls {@link #sendCmd2Android(String)} and
 * registers its own receiver through {@link #setUnityCommandReceiver(CommandHandler)}.
 */
public final class MediationJni {

    /**
     * Handles one command and returns the answer, which may be null.
     */
    public interface CommandHandler {
        String handle(String command);
    }

    private static volatile CommandHandler sCommandHandler;

    private static volatile CommandHandler sUnityCommandReceiver;

    private MediationJni() {
    }

    public static void setCommandHandler(CommandHandler handler) {
        sCommandHandler = handler;
    }

    public static void setUnityCommandReceiver(CommandHandler receiver) {
        sUnityCommandReceiver = receiver;
    }

    /**
     * Unity's entry: a command for Android, answered by the registered handler; null while none is
     * registered.
     */
    public static String sendCmd2Android(String command) {
        CommandHandler handler = sCommandHandler;
        return handler == null ? null : handler.handle(command);
    }

    /**
     * A command for Unity, answered by Unity's receiver; null while Unity has registered none.
     */
    public static String sendCmd2Unity(String command) {
        CommandHandler receiver = sUnityCommandReceiver;
        return receiver == null ? null : receiver.handle(command);
    }
}
