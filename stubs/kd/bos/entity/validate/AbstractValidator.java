/*
 * Stand-in for the host platform: the base of a validator. The runner hands it the bills of the
 * operation and collects the errors it adds; a bill with an error does not go on.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo error = new OperateErrorInfo(getClass().getSimpleName(), level, dataEntity.getDataEntity().getPkValue());
        error.setMessage(message);
        errors.add(error);
    }
}
