/*
 * Stand-in for the host platform: the base of an operation plug-in. The runner hands it the
 * bill's type, the operation's key and type, its option and result, then calls the events in the
 * platform's order; each event does nothing unless a plug-in overrides it.
 */
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;
    private OperateOption option;
    private OperationResult operationResult;

    public void initialize(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option,
            OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public String getPluginName() {
        return getClass().getName();
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // no fields of its own unless a plug-in adds them
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        // no validators of its own unless a plug-in adds them
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // nothing before the transaction unless a plug-in overrides it
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // nothing at the transaction's start unless a plug-in overrides it
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // nothing at the transaction's end unless a plug-in overrides it
    }

    public void rollbackOperation(RollbackOperationArgs e) {
        // nothing on rollback unless a plug-in overrides it
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // nothing after the transaction unless a plug-in overrides it
    }
}
