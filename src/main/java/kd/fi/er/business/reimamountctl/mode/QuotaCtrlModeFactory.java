/*
 * Picks how a quota is controlled from the expense item's quota control.
 */
package kd.fi.er.business.reimamountctl.mode;

import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

public class QuotaCtrlModeFactory {

    /** The mode by employee ("1") or by department ("2"); null when the item has no quota control. */
    public static QuotaCtrlMode getQuotaCtrlMode(QuotaAmountBO quotaAmountBO) {
        if ("1".equals(quotaAmountBO.getQuotaCtlType())) {
            return new QuotaCtrlMode(true);
        }
        if ("2".equals(quotaAmountBO.getQuotaCtlType())) {
            return new QuotaCtrlMode(false);
        }
        return null;
    }
}
