// Stand-in for the host platform's marker of a plug-in class.
package kd.sdk.plugin;

public interface Plugin {
}
