/*
 * Helpers of the public reimbursement bills.
 */
package kd.fi.er.business.pub;

import java.math.BigDecimal;

public class PublicBillUtil {

    /** 0 when a and b differ by no more than tail, else the sign of a - b. */
    public static int compareWithTail(BigDecimal a, BigDecimal b, BigDecimal tail) {
        BigDecimal diff = a.subtract(b);
        return diff.abs().compareTo(tail) <= 0 ? 0 : diff.signum();
    }
}
