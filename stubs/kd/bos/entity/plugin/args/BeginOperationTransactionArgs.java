/*
 * Stand-in for the host platform: the event at the start of the operation's transaction; the
 * bills set here are the ones the operation goes on with.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends OperationArgs {

    private final String operationKey;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(dataEntities);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
