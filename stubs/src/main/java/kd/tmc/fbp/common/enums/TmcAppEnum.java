// Replacement for the shared library's application ids (kd.tmc.fbp): the id under which an app's parameters are kept.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    CFM("cfm");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
