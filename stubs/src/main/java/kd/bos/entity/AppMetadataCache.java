// Stand-in for the host platform's app metadata. Every app's data lies in the one store, so an
// app's route key is its own id.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }
}
