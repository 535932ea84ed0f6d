// Stand-in for the platform's metadata cache (kd.bos): definitions are read from forms/<id>.json.
package kd.bos.entity;

import kd.bos.standin.Definitions;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String name) {
        return Definitions.get(name);
    }
}
