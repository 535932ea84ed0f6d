// Replacement for the shared library's app cache access (kd.tmc.fbp): the platform cache named "app/region/type".
package kd.tmc.fbp.common.helper;

import kd.bos.entity.cache.IAppCache;
import kd.bos.standin.AppCaches;

public class TmcAppCache {

    public static IAppCache get(String appId, String region, String type) {
        return AppCaches.get(appId + "/" + region + "/" + type);
    }
}
