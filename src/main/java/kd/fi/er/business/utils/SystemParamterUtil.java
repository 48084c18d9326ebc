/*
 * The expense module's company parameters that the quota control and the invoice cloud read.
 */
package kd.fi.er.business.utils;

public class SystemParamterUtil {

    /** Parameter enablereimctl: the company controls reimbursement quotas. */
    public static boolean isEnableReimburseControlByCompany(Long companyId) {
        return isTrue(companyId, "enablereimctl");
    }

    /** Parameter personctlcurrency: the currency an employee's quota is controlled in. */
    public static String getPersonCtlCurrency(Long companyId) {
        return (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
    }

    /** Parameter deptctlcurrency: the currency a department's quota is controlled in. */
    public static String getDeptCtlCurrency(Long companyId) {
        return (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
    }

    /** Parameter mapinvoicecloudimage: the bill's image is pushed to the invoice cloud. */
    public static boolean isMapInvoiceCloudImage(Long companyId) {
        return isTrue(companyId, "mapinvoicecloudimage");
    }

    /** Parameter paperlessreport: the company reports without paper. */
    public static boolean isPaperlessReport(Long companyId) {
        return isTrue(companyId, "paperlessreport");
    }

    private static boolean isTrue(Long companyId, String key) {
        return Boolean.parseBoolean(String.valueOf(ErCommonUtils.getEMParameter(companyId, key)));
    }
}
