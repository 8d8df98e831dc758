/*
 * Resolves database routes per application: getRouteKey reads the route key from the app's cached
 * metadata and wraps it in a new kd.bos.db.DBRoute, and dbRoute and rcDbRoute call it with the two
 * fixed app ids.
 */
package yrpg.gmscm.rc.rcd.core;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public class DBRoute {

    public static final kd.bos.db.DBRoute DB_ROUTE = kd.bos.db.DBRoute.basedata;
    public static final String RM_RC_DEV = "rm_rc_dev";
    public static final String RM_RC = "rm_rc";
    public static kd.bos.db.DBRoute appRoute = null;

    public static kd.bos.db.DBRoute getRouteKey(String appId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        String routeKey = appInfo.getDbRoute();
        return new kd.bos.db.DBRoute(routeKey);
    }


    public static kd.bos.db.DBRoute dbRoute() {
        // 返利对账数据处理数据垮库访问
        return getRouteKey(RM_RC_DEV);
    }

    public static kd.bos.db.DBRoute rcDbRoute() {
        return getRouteKey(RM_RC);
    }
}
