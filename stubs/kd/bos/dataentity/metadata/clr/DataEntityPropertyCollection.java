/*
 * Stand-in for the host platform: the fields of an entity type by name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends LinkedHashMap<String, DynamicProperty> {
}
