// Stand-in for the host platform's log: writes to standard error.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    /** Writes the message with each {} replaced by the next argument. */
    public void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println("[log] " + name + ": " + message);
    }
}
