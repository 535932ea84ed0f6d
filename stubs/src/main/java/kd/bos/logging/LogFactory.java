// Stand-in for the platform's log factory (kd.bos).
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
