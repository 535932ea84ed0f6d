// Stand-in for the platform's log (kd.bos): writes to standard error.
package kd.bos.logging;

/**
 * Prints to standard error, filling {} placeholders from arguments.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        System.err.println("[info] " + name + ": " + msg);
    }

    public void info(String msg, Object... args) {
        for (Object arg : args) {
            msg = msg.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(msg);
    }

    public void error(String msg, Throwable t) {
        System.err.println("[error] " + name + ": " + msg + " " + t);
    }
}
