/*
 * Banner client: loads a placement at a size type and dimensions, and hides it.
 */
package com.unity3d.ads.plugins.banner;

import com.unity3d.ads.plugins.base.IAdClient;

public interface IBannerClient extends IAdClient {

    void load(String placementId, int adSizeType, int width, int height);

    void hide(String placementId);
}
