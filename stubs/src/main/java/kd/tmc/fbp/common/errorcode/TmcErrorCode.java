// Replacement for the shared library's error codes (kd.tmc.fbp): each code's message pattern.
package kd.tmc.fbp.common.errorcode;

public enum TmcErrorCode {
    /** 通用：消息即其参数 */
    COMMON("%s");

    private final String pattern;

    TmcErrorCode(String pattern) {
        this.pattern = pattern;
    }

    public String format(Object... args) {
        return String.format(pattern, args);
    }
}
