/*
 * Where a loan bill comes from: its datasource value.
 */
package kd.tmc.cfm.common.enums;

/**
 * 数据来源
 */
public enum DataSourceEnum {
    /**
     * Each constant's value is the string a bill holds in its datasource field.
     */
    CFM("cfm"), IFM("ifm"), INVEST("invest"), BOND("bond");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * These checks call equals on the constant's value, so a null or unknown datasource gives
     * false instead of throwing.
     */
    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }

    public static boolean isCfm(String value) {
        return CFM.value.equals(value);
    }

    public static boolean isInvest(String value) {
        return INVEST.value.equals(value);
    }
}
