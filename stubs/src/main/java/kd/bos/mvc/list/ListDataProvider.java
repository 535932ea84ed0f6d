// Stand-in for the platform's list data provider (kd.bos): a page of the listed entity's stored records that
// match the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListDataProvider {

    private MainEntityType entityType;
    private List<QFilter> filters = new ArrayList<>();
    /** The kind of records the list form lists (its definition's filter), beside the filters the user and plug-ins set. */
    private final List<QFilter> kind = new ArrayList<>();

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getKind() {
        return kind;
    }

    /** The columns: the listed entity's own fields. */
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.add(new ListField(p.getName()));
            }
        }
        return fields;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<QFilter> with = new ArrayList<>(filters);
        with.addAll(kind);
        List<DynamicObject> all = Store.get().load(entityType.getName(), with.toArray(new QFilter[0]), "id");
        DynamicObjectCollection page = new DynamicObjectCollection(entityType, null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
