/*
 * Constants of the expense item.
 */
package kd.fi.er.common.constant;

public class ErExpenseItemConstant {

    /** The expense item's reimburseamountctlmethod: the period its quota is controlled in. */
    public enum ReimburseAmountCtlMethod {
        Monthly("1"), Quarterly("2"), Yearly("3"), Accumulative("4");

        private final String value;

        ReimburseAmountCtlMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
