// Stand-in for the host platform's file path helper: a stored file's path under its kind's folder.
package kd.bos.web.actions.utils;

public class FilePathUtil {

    public static String dealPath(String path, String type) {
        String clean = path.replace('\\', '/').replaceAll("/+", "/");
        return clean.startsWith("/" + type + "/") ? clean : "/" + type + (clean.startsWith("/") ? "" : "/") + clean;
    }
}
