// Replacement for the shared library's product types (kd.tmc.fbp): the id a fee bill row carries in producttype
// and the bill entity of that product.
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    LOANBILL_B_L("1", "cfm_loanbill"), LOANBILL_E_L("2", "cfm_loanbill"),
    LOANBILL_BOND("3", "cfm_loanbill_bond"), CIM_INVEST_LOANBILL("4", "cim_invest_loanbill");

    private final String id;
    private final String entity;

    ProductTypeEnum(String id, String entity) {
        this.id = id;
        this.entity = entity;
    }

    public String getId() {
        return id;
    }

    public String getEntity() {
        return entity;
    }
}
