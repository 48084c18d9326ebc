/*
 * Stand-in for the host platform: the event at the end of the operation's transaction, after its own action.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends OperationArgs {

    public EndOperationTransactionArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
