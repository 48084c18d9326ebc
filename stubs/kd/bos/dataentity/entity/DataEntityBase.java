/*
 * Stand-in for the host platform: the base of every data entity, giving its primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
