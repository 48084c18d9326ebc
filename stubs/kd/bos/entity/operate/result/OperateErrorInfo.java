/*
 * Stand-in for the host platform: one error of an operation, on one bill.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private String title;
    private final ErrorLevel level;
    private final Object pkValue;
    private String message;

    public OperateErrorInfo(String title, ErrorLevel level, Object pkValue) {
        this.title = title;
        this.level = level;
        this.pkValue = pkValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return level + " [" + title + "] bill " + pkValue + ": " + message;
    }
}
