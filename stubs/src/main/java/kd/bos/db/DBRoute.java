// Stand-in for the host platform's database route. All routes lead to the one store.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
