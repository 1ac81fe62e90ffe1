package com.unity3d.ads.plugins;

/**
 * Implemented by clients that take the bidding outcome from Unity.
 */
public interface IAdNotifier {

    void notifyWin(String token);

    void notifyLoss(String token);
}
