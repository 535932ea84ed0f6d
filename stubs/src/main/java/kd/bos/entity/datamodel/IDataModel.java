// Stand-in for the platform's data model interface (kd.bos): the bill a form holds.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    void beginInit();

    void endInit();

    int createNewEntryRow(String entry);

    void insertEntryRow(String entry, int row);

    void deleteEntryData(String entry);

    void deleteEntryRow(String entry, int row);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    int getEntryCurrentRowIndex(String entry);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    DynamicObject getEntryRowEntity(String entry, int row, int parentRow);

    IDataEntityProperty getProperty(String name);

    Object getValue(String name);

    Object getValue(String name, int row);

    Object getValue(String name, int row, int parentRow);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    void setValue(String name, Object value, int row, int parentRow);
}
