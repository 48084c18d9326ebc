/*
 * A company's configuration of the expense module.
 */
package kd.fi.er.business.invoicecloud.kingdee.model;

public class WorldConfigBo {

    private final boolean enableisprofitcenter;

    public WorldConfigBo(boolean enableisprofitcenter) {
        this.enableisprofitcenter = enableisprofitcenter;
    }

    /** The company uses profit centers. */
    public boolean enableisprofitcenter() {
        return enableisprofitcenter;
    }
}
