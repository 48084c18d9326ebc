/*
 * The per-company configuration of the expense module, one er_worldconfig record a company.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;

/**
 * Each public method runs its own query through load, so calling hasConfig and then getConfigBO
 * reads the company's record twice. A company without a record gets false from hasConfig and null
 * from getConfigBO.
 */
public class ErWorldConfig {

    public static boolean hasConfig(Long companyId) {
        return load(companyId) != null;
    }

    public static WorldConfigBo getConfigBO(Long companyId) {
        DynamicObject config = load(companyId);
        // Only the profit-center flag can be read here, because load queries that single field;
        // any further field must also be added to load's field list.
        return config == null ? null : new WorldConfigBo(config.getBoolean("enableisprofitcenter"));
    }

    private static DynamicObject load(Long companyId) {
        return QueryServiceHelper.queryOne("er_worldconfig", "enableisprofitcenter", new QFilter("company", "=", companyId).toArray());
    }
}
