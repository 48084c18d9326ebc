/*
 * Stand-in for the host platform: what an operation did: whether it succeeded, its message, the
 * errors and the ids of the bills that went through.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success && allErrorInfo.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
