/*
 * The parts of an invoice status request that need their own handling.
 */
package kd.fi.er.business.invoicecloud.model;

import com.alibaba.fastjson.serializer.ValueFilter;

public class UpdateInvoiceStatusParam {

    /** The cover of the bill, a PDF sent as Base64 text. */
    public static class CoverData {

        /** Writes the Base64 text as its length only, so the PDF stays out of the log. */
        public static final ValueFilter valueFilter = (object, name, value) ->
                "base64".equals(name) && value instanceof String ? "<" + ((String) value).length() + " base64 chars>" : value;
    }
}
