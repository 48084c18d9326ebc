/*
 * Stand-in for the host platform's operation service: runs one operation on bills the way the
 * platform does. It creates the plug-ins and validators from their class names, lets the plug-ins
 * prepare fields and add validators, runs the validators and drops the bills they refuse, then
 * calls beforeExecuteOperationTransaction and, in one transaction, beginOperationTransaction, its
 * own action (a delete type removes the bills, any other type saves them) and
 * endOperationTransaction. A failure there restores the store, calls rollbackOperation and is
 * reported; after a commit it calls afterExecuteOperationTransaction.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;

public class OperationRunner {

    /** Loads the bills by id from the store and runs the operation on them. */
    public static OperationResult run(String entity, String key, String type, List<String> plugins,
            List<String> validators, List<Object> ids, Map<String, String> variables) throws ReflectiveOperationException {
        DynamicObject[] bills = Store.get().query(entity, new QFilter("id", "in", ids).toArray());
        return run(entity, key, type, plugins, validators, bills, variables);
    }

    public static OperationResult run(String entity, String key, String type, List<String> plugins,
            List<String> validators, DynamicObject[] bills, Map<String, String> variables) throws ReflectiveOperationException {
        OperationResult result = new OperationResult();
        OperateOption option = new OperateOption();
        variables.forEach(option::setVariableValue);
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", key);
        operateMeta.put("type", type);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (String name : validators) {
            validatorArgs.addValidator((AbstractValidator) Class.forName(name).getDeclaredConstructor().newInstance());
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        for (String name : plugins) {
            AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
            plugIn.initialize(Store.get().type(entity), operateMeta, option, result);
            plugIn.onPreparePropertys(prepareArgs);
            plugIn.onAddValidators(validatorArgs);
            plugIns.add(plugIn);
        }

        Set<Object> refused = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
            validator.validate();
            for (OperateErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                if (error.getLevel() != ErrorLevel.Warning) {
                    refused.add(error.getPkValue());
                }
            }
        }
        bills = Arrays.stream(bills).filter(bill -> !refused.contains(bill.getPkValue())).toArray(DynamicObject[]::new);
        if (bills.length == 0) {
            result.setSuccess(false);
            return result;
        }

        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(bills));
        }
        Map<String, Map<Long, DynamicObject>> snapshot = Store.get().snapshot();
        try {
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(key, bills);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(beginArgs);
            }
            bills = beginArgs.getDataEntities();
            if ("delete".equals(type)) {
                Store.get().delete(entity, Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList()));
            } else {
                Store.get().save(bills);
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(bills));
            }
        } catch (RuntimeException e) {
            Store.get().restore(snapshot);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.rollbackOperation(new RollbackOperationArgs(bills));
            }
            return fail(result, e);
        }
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(bills));
            }
        } catch (RuntimeException e) {
            return fail(result, e);
        }
        Arrays.stream(bills).forEach(bill -> result.getSuccessPkIds().add(bill.getPkValue()));
        return result;
    }

    private static OperationResult fail(OperationResult result, RuntimeException e) {
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        return result;
    }
}
