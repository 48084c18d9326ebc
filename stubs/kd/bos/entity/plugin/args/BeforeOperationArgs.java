/*
 * Stand-in for the host platform: the event before the operation's transaction.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationArgs {

    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
