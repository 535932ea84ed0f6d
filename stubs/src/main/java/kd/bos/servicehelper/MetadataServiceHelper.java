// Stand-in for the platform's metadata service (kd.bos): definitions are read from forms/<id>.json.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Definitions;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String name) {
        return Definitions.get(name);
    }
}
