/*
 * The invoice cloud's answer: whether the request succeeded, and why not.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

public class BaseRespParam {

    private boolean success;
    private String description;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
