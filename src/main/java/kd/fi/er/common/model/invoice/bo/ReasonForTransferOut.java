/*
 * Why input tax of an invoice is transferred out: the code a bill stores and the reason value the
 * invoice cloud takes.
 */
package kd.fi.er.common.model.invoice.bo;

public enum ReasonForTransferOut {
    /** 免税项目用 */
    TAX_FREE("1", "01"),
    /** 集体福利、个人消费 */
    WELFARE("2", "02"),
    /** 非正常损失 */
    ABNORMAL_LOSS("3", "03"),
    /** 简易计税方法征税项目用 */
    SIMPLE_TAX("4", "04"),
    /** 其他应作进项税额转出的情形 */
    OTHER("5", "10");

    private final String code;
    private final String reason;

    ReasonForTransferOut(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    /** The reason value for a stored code, or null for a blank or unknown code. */
    public static String getReason(String code) {
        for (ReasonForTransferOut value : values()) {
            if (value.code.equals(code)) {
                return value.reason;
            }
        }
        return null;
    }
}
