// Stand-in for the host platform's app information; only the database route is kept.
package kd.bos.entity;

public class AppInfo {

    private final String dbRoute;

    public AppInfo(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getDbRoute() {
        return dbRoute;
    }
}
