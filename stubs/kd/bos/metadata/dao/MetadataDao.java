/*
 * Stand-in for the host platform: looks up metadata ids; an entity is known when the store holds
 * its type.
 */
package kd.bos.metadata.dao;

import kd.bos.standin.Store;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return Store.get().hasType(number) ? category + "/" + number : null;
    }
}
