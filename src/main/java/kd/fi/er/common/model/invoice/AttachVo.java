/*
 * An attachment the invoice cloud holds for a bill.
 */
package kd.fi.er.common.model.invoice;

/**
 * Holds five text properties of one invoice-cloud attachment, each read and written only through
 * its own getter and setter; nothing here checks or derives a value, so any property stays null
 * until it is set.
 */
public class AttachVo {

    private String attachNo;
    private String attachName;
    /**
     * originalName is kept apart from attachName, and the class never fills one from the other.
     */
    private String originalName;
    private String attachType;
    private String attachUrl;

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }
}
