/*
 * Helpers for the module's forms and lists.
 */
package kd.tmc.cfm.formplugin.helper;

import kd.bos.list.BillList;

/**
 * 表单帮助类
 */
public class CfmFormHelper {

    /** Whether the list has the column and shows it. */
    public static boolean getListColumnVisible(BillList billList, String columnKey) {
        return billList.isColumnVisible(columnKey);
    }
}
