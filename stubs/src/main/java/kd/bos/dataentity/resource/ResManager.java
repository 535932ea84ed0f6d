// Stand-in for the platform's resource manager (kd.bos): returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }
}
