/*
 * The attachment file types the invoice cloud takes.
 */
package kd.fi.er.business.utils;

public class AttachmentUtils {

    /** A supported file type: its lower-case extension and the cloud's type code. */
    public enum AttType {
        PDF("pdf", "1"), OFD("ofd", "2"), JPG("jpg", "3"), JPEG("jpeg", "3"), PNG("png", "4"), XML("xml", "5");

        private final String extension;
        private final String type;

        AttType(String extension, String type) {
            this.extension = extension;
            this.type = type;
        }

        public String getExtension() {
            return extension;
        }

        public String getType() {
            return type;
        }
    }
}
