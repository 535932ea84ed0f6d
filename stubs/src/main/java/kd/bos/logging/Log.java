// Stand-in for the platform's log (kd.bos): writes to standard error.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        System.err.println("[info] " + name + ": " + msg);
    }

    public void info(String msg, Object... args) {
        info(msg + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
    }

    public void error(String msg, Throwable t) {
        System.err.println("[error] " + name + ": " + msg + " " + t);
    }
}
