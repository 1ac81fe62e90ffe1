package com.unity3d.ads.plugins;

import com.unity3d.ads.plugins.banner.IBannerClient;
import com.unity3d.ads.plugins.base.IAdClient;
import com.unity3d.ads.plugins.base.IBiddingAdClient;
import com.unity3d.ads.plugins.base.IUnityCallback;
import com.unity3d.ads.plugins.fullscreen.IFullScreenClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 负责与游戏端通讯的桥，所有方法（除下划线以外的）请务必与Unity约定好的接口保持一致
 * 其中，插件初始化类的方法命名方式： Plugin_XXX
 *     SDK初始化类的方法命名方式： Platform_XXX
 *     广告方法命名方式:           Client_XXX
 */
public class AndroidBridge {

    /**
     * 保存已经注册好的广告平台
     */
    private static volatile Map<Integer, Initializer> sInitializerMap = new ConcurrentHashMap<>();

    /**
     * 保存已经打开的广告实例
     */
    private static volatile Map<Long, IAdClient> sAdClientMap = new ConcurrentHashMap<>();

    /**
     * 注册广告平台
     * @param platformId 广告平台id
     * @param initializer 初始化实例
     */
    public static void registerInitializer(int platformId, Initializer initializer) {
        // Registering an id again replaces the earlier initializer; clients created later use the
        // new one.
        sInitializerMap.put(platformId, initializer);
    }

    /**
     * 获取初始化实例
     * @param platformId 广告平台id
     * @return 初始化实例，未注册时抛出异常
     */
    private static Initializer retrieveInitializer(int platformId) {
        Initializer initializer = sInitializerMap.get(platformId);
        if(initializer == null) {
            // Unchecked, so an unregistered id surfaces to the Unity caller as an exception rather
            // than a false result or callback.
            throw new RuntimeException("Unsupported platform : " + platformId);
        }
        return initializer;
    }

    /**
     * 初始化插件
     * @param testMode 是否开启测试模式
     * @param debugMode 是否开启调试模式
     * @param initializedCallback 初始化回调
     */
    public static void Plugin_Initialize(boolean testMode, boolean debugMode, InitializedCallback initializedCallback) {
        PluginManager.initialize(testMode, debugMode, initializedCallback);
    }

    /**
     * 设置额外参数接口
     * @param group 参数组名
     * @param key 参数名
     * @param value 参数值
     */
    public static void Plugin_SetExtraParameter(String group, String key, String value) {
        PluginManager.setExtraParameter(group, key, value);
    }

    /**
     * 获取额外参数接口
     * @param group 参数组名
     * @param key 参数名
     * @return 参数值，可能为 null
     */
    public static String Plugin_GetExtraParameter(String group, String key) {
        return PluginManager.getExtraParameter(group, key);
    }

    /**
     * 广告平台初始化接口
     * @param platformId 广告平台id
     * @param appKey app key
     * @param initializedCallback 初始化回调
     */
    public static void Platform_Initialize(int platformId, String appKey, InitializedCallback initializedCallback) {
        // Throws for an unregistered platform id before the callback is stored, so that callback
        // is never called.
        retrieveInitializer(platformId).initialize(appKey, initializedCallback);
    }

    /**
     * 创建广告实例
     * @param clientId 广告实例id
     * @param platformId 广告平台id
     * @param adType 广告实例类型
     * @param adDelegate 事件回调
     * @return 创建是否成功
     */
    public static boolean Platform_CreateClient(long clientId, int platformId, int adType, IUnityCallback adDelegate) {
        // Does not check whether the platform finished initializing. A clientId already in the map
        // is overwritten, and the earlier client can no longer be reached by id.
        IAdClient client = retrieveInitializer(platformId).createClient(adType, adDelegate);
        if (client == null) {
            return false;
        }

        sAdClientMap.put(clientId, client);
        return true;
    }

    /**
     * 设置额外参数
     * @param clientId 广告实例id
     * @param group 参数组名
     * @param key 参数名
     * @param value 参数值
     */
    public static void Client_SetExtraParameter(long clientId, String group, String key, String value) {
        // Every Client_ method treats an unknown clientId as a no-op, or returns false when it has
        // a result.
        IAdClient client = sAdClientMap.get(clientId);
        if(client == null) {
            return;
        }

        client.setExtraParameter(group, key, value);
    }

    /**
     * 广告实例是否已经准备好
     * @param clientId 广告实例id
     * @param placementId 广告位id
     * @return 是否已准备好
     */
    public static boolean Client_IsReady(long clientId, String placementId) {
        IAdClient client = sAdClientMap.get(clientId);
        if(client == null) {
            return false;
        }
        return client.isReady(placementId);
    }

    /**
     * 加载横幅广告
     * @param clientId 广告实例id
     * @param placementId 广告位id
     * @param adSizeType Banner广告尺寸类型
     * @param width 广告宽度
     * @param height 广告高度
     */
    public static void Client_Load(long clientId, String placementId, int adSizeType, int width, int height) {
        // This overload is picked by its size arguments; the stored client must implement
        // IBannerClient or the cast throws ClassCastException.
        IAdClient client = sAdClientMap.get(clientId);
        if(client == null) {
            return;
        }
        ((IBannerClient)client).load(placementId, adSizeType, width, height);
    }

    /**
     * 加载其他广告
     * @param clientId 广告实例id
     * @param placementId 广告位id
     */
    public static void Client_Load(long clientId, String placementId) {
        // The stored client must implement IFullScreenClient, otherwise the cast throws.
        IAdClient client = sAdClientMap.get(clientId);
        if(client == null) {
            return;
        }
        ((IFullScreenClient)client).load(placementId);
    }

    /**
     * 显示广告
     * @param clientId 广告实例id
     * @param placementId 广告位id
     */
    public static void Client_Show(long clientId, String placementId) {
        IAdClient client = sAdClientMap.get(clientId);
        if(client == null) {
            return;
        }

        client.show(placementId);
    }

    /**
     * 隐藏Banner广告
     * @param clientId 广告实例id
     * @param placementId 广告位id
     */
    public static void Client_Hide(long clientId, String placementId) {
        // Only banner clients can be hidden; any other client type makes the cast throw.
        IAdClient client = sAdClientMap.get(clientId);
        if(client == null) {
            return;
        }

        ((IBannerClient)client).hide(placementId);
    }

    /**
     * 销毁广告
     * @param clientId 广告实例id
     * @param placementId 广告位id
     */
    public static void Client_Destroy(long clientId, String placementId) {
        // Removed before destroy, so the id is free at once and a repeated destroy for it does
        // nothing.
        IAdClient client = sAdClientMap.remove(clientId);
        if(client == null) {
            return;
        }

        client.destroy(placementId);
    }

    /**
     * The client must implement IAdNotifier. isWin true reports the token as a win, false as a
     * loss.
     */
    public static void Client_NotifyWinOrLoss(long clientId, String token, boolean isWin) {
        IAdClient client = sAdClientMap.get(clientId);
        if(client == null) {
            return;
        }

        if(isWin) {
            ((IAdNotifier)client).notifyWin(token);
        } else {
            ((IAdNotifier)client).notifyLoss(token);
        }
    }

    /**
     * 是否对广告素材拉取进行拦截
     * @param clientId 广告实例id
     * @param placementId 广告位id
     * @param isIntercept 是否拦截
     */
    public static void Client_SetInterceptAdCreativeRequest(long clientId, String placementId, boolean isIntercept) {
        // This and the next two methods require the client to implement IBiddingAdClient.
        IAdClient client = sAdClientMap.get(clientId);
        if(client == null) {
            return;
        }

        ((IBiddingAdClient)client).setInterceptAdCreativeRequest(placementId, isIntercept);
    }

    /**
     * 获取是否对广告素材拉取进行拦截的状态
     * @param clientId 广告实例id
     * @param placementId 广告位id
     * @return 是否拦截
     */
    public static boolean Client_IsInterceptAdCreativeRequest(long clientId, String placementId) {
        IAdClient client = sAdClientMap.get(clientId);
        if(client == null) {
            return false;
        }

        return ((IBiddingAdClient)client).isInterceptAdCreativeRequest(placementId);
    }

    /**
     * 是否拉取广告素材
     * @param clientId 广告实例id
     * @param placementId 广告位id
     * @param isLoad 是否拉取，与 Client_SetInterceptAdCreativeRequest 相反， true等同于 isIntercept = false
     */
    public static void Client_NotifyLoadAdCreativeOrNot(long clientId, String placementId, boolean isLoad) {
        IAdClient client = sAdClientMap.get(clientId);
        if(client == null) {
            return;
        }

        // isLoad is the inverse of intercepting: true means the creative is fetched.
        if(isLoad) {
            ((IBiddingAdClient)client).notifyLoadAdCreative(placementId);
        } else {
            ((IBiddingAdClient)client).notifyNotLoadAdCreative(placementId);
        }
    }
}
