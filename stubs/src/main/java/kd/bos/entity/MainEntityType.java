// Stand-in for the platform's form/entity definition (kd.bos), read from forms/<id>.json:
// its fields, plug-ins, main organisation field, operations, and for a list its bill form.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String mainOrg;
    private String billForm;
    private String table;
    private String entity;
    private final Map<String, Object> filter = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> operations = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** For a list form: the bill form it lists; null for a bill or dialog form. */
    public String getBillForm() {
        return billForm;
    }

    public void setBillForm(String billForm) {
        this.billForm = billForm;
    }

    /** The entity whose records this one shares (another form of the same bill); its own name when none is given. */
    public String getTable() {
        return table != null ? table : getName();
    }

    public void setTable(String table) {
        this.table = table;
    }

    /** The entity whose type the form's data has (a form of that bill under another id); its own name when none is given. */
    public String getEntity() {
        return entity != null ? entity : getName();
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /** For a list form: the kind of records it lists, a value (or values) per field, as "field" or "field compare". */
    public Map<String, Object> getFilter() {
        return filter;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    /** Operation keys with the class of the operation plug-in that serves each ("" for none). */
    public Map<String, String> getOperations() {
        return operations;
    }
}
