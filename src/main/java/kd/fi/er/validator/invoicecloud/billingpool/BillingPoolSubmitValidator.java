/*
 * Refuses to submit a billing-pool record whose key fields repeat those of a live record of the
 * same type (created within the last year, billstatus not H) outside this submit, or those of
 * another record of the same submit. The nested UniQueDimensionMonster builds each record's key
 * and the filters that find such records.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 票夹提交唯一性校验
 */
public class BillingPoolSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Object> batchIds = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getPkValue()).collect(Collectors.toList());
        Set<String> batchKeys = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billingPool = dataEntity.getDataEntity();
            UniQueDimensionMonster monster = new UniQueDimensionMonster(billingPool);
            if (monster.getDimensionValue() == null) {
                continue;
            }
            QFilter[] filters = Arrays.copyOf(monster.getDBFilter(), monster.getDBFilter().length + 1);
            filters[filters.length - 1] = new QFilter("id", "not in", batchIds);
            DynamicObject repeated = QueryServiceHelper.queryOne(billingPool.getDataEntityType().getName(), "id", filters);
            if (repeated != null || !batchKeys.add(monster.getDimensionValue())) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票夹记录的%s与已有记录重复，不能提交。",
                        "BillingPoolSubmitValidator_0", "fi-er-opplugin"), String.join(",", monster.getUniqueDimension())));
            }
        }
    }

    /*
     * Builds, for one billing-pool record, its uniqueness key and the database filters that find
     * earlier records sharing that key. The constructor picks the key fields: if the pool type has
     * isinvoice set, it reads the comma-separated uniquecondition of the record's invoicetype,
     * otherwise it uses the fixed costcompany, sellerorg and invoiceno list. It then fills the key
     * string and the filter array from the same field list. Callers read the results only through the
     * three getters, which return null when no key could be built.
     */
    /**
     * 维度维护辅助类
     *
     */
    private static class UniQueDimensionMonster {
        /**
         * Field names that make up the key, in the order they were configured; the same order is used
         * for both the key string and the filters.
         */
        private String[] uniqueDimension;

        private String dimensionValue;

        private QFilter[] DBFilter;

        /**
         * Key fields used when the pool type is not an invoice type.
         */
        private static final String FIXED_QUECONDITION = "costcompany,sellerorg,invoiceno";

        /**
         * Returns early with every field left null when the record has no billpooltype; an
         * invoice-type pool whose invoicetype is missing or whose uniquecondition is blank also leaves
         * them null.
         */
        private UniQueDimensionMonster(DynamicObject billingPool) {
            DynamicObject billpooltype = billingPool.getDynamicObject("billpooltype");
            if (billpooltype == null) {
                return;
            }

            // For invoice pools the key string and filters are anchored on the invoicetype; otherwise
            // they are anchored on the billpooltype.
            if (billpooltype.getBoolean("isinvoice")) {
                DynamicObject invoicetype = billingPool.getDynamicObject("invoicetype");
                if (invoicetype != null) {
                    String uniquecondition = invoicetype.getString("uniquecondition");
                    if (StringUtils.isNotBlank(uniquecondition)) {
                        uniqueDimension = uniquecondition.split(",");
                        // 拼接维度值
                        dimensionValue = getDimensionValue(billingPool, invoicetype, uniqueDimension);
                        // 构建数据库查询参数
                        DBFilter = getDBFilter(billingPool, invoicetype, uniqueDimension, true);
                    }
                }
            } else {
                uniqueDimension = FIXED_QUECONDITION.split(",");
                // 拼接维度值
                dimensionValue = getDimensionValue(billingPool, billpooltype, uniqueDimension);
                // 构建数据库查询参数
                DBFilter = getDBFilter(billingPool, billpooltype, uniqueDimension, false);
            }
        }

        /**
         * The array has four fixed slots plus one per key field; the fixed slots hold the type filter,
         * two creation-time bounds and the status filter.
         */
        private QFilter[] getDBFilter(DynamicObject dataEntity, DynamicObject type, String[] uniqueDimension, boolean isInvoice) {
            QFilter[] qfilter = new QFilter[uniqueDimension.length + 4];

            int rowIndex = 0;

            if (isInvoice) {
                qfilter[rowIndex++] = new QFilter("invoicetype", "=", type.getPkValue());
            } else {
                qfilter[rowIndex++] = new QFilter("billpooltype", "=", type.getPkValue());
            }

            // Limits the search to records created from the same calendar date one year ago up to now.
            qfilter[rowIndex++] = new QFilter("billcreatetime", "<=", LocalDateTime.now());
            qfilter[rowIndex++] = new QFilter("billcreatetime", ">=", LocalDate.now().minusYears(1));
            // Records whose billstatus is "H" are left out of the search.
            qfilter[rowIndex++] = new QFilter("billstatus", "!=", "H");

            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();

            for (String dimension : uniqueDimension) {
                DynamicProperty property = dynamicObjectType.getProperty(dimension);
                if (property == null) {
                    continue;
                }

                // Fields missing from the record's type or holding null get no equality filter, so
                // such a field does not narrow the search.
                Object valueFast = property.getValueFast(dataEntity);
                if (valueFast == null) {
                    continue;
                }

                qfilter[rowIndex++] = new QFilter(dimension, "=", toObj(valueFast));
            }

            return qfilter;
        }

        /**
         * Replaces a referenced object with its primary key so that the filter compares ids.
         */
        private Object toObj(Object obj) {
            if (obj instanceof DynamicObject) {
                return ((DynamicObject) obj).getPkValue();
            }

            return obj;
        }

        /**
         * 获取单据行数据的维度值
         * 
         * 台头id,维度值1,维度值n,
         */
        private String getDimensionValue(DynamicObject dataEntity, DynamicObject type, String[] uniqueDimension) {
            // Builds the key text as the type's primary key followed by each field value, each ending
            // in a comma; for example invoicetype pk 10 with uniquecondition "invoicecode,invoiceno"
            // and values A1 and 99 gives "10,A1,99,".
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            Object[] values = new Object[uniqueDimension.length];

            int index = 0;
            for (String dimension : uniqueDimension) {
                DynamicProperty property = dynamicObjectType.getProperty(dimension);
                if (property == null) {
                    continue;
                }
                Object valueFast = property.getValueFast(dataEntity);
                // A field that exists but holds null still takes its slot, so it is written to the key
                // as the text "null".
                values[index++] = valueFast;
            }

            return toString(type, values);
        }

        private String toString(DynamicObject type, Object[] values) {
            StringBuilder sb = new StringBuilder(type.getPkValue().toString());
            sb.append(",");
            for (Object obj : values) {
                sb.append(toString(obj)).append(",");
            }

            return sb.toString();
        }

        /**
         * Referenced objects contribute their primary key; because StringBuilder.append writes a null
         * value as "null", a null here still produces a separate entry in the key.
         */
        private Object toString(Object obj) {
            if (obj instanceof DynamicObject) {
                return ((DynamicObject) obj).getPkValue();
            }

            if (obj == null) {
                return null;
            }

            return obj.toString();
        }

        public String getDimensionValue() {
            return dimensionValue;
        }

        public QFilter[] getDBFilter() {
            return DBFilter;
        }

        public String[] getUniqueDimension() {
            return uniqueDimension;
        }

    }
}
