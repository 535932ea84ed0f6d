/*
 * Localised texts for the module's forms: a resource text ready to be shown as a caption.
 */
package kd.tmc.cfm.formplugin.helper;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 多语言帮助类
 */
public class ResManagerHelper {

    /** The text in the current language; a missing text becomes an empty caption. */
    public static LocaleString getLocalString(LocaleString text) {
        return text == null || text.getLocaleValue() == null ? new LocaleString("") : text;
    }
}
