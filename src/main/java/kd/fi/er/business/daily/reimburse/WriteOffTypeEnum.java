/*
 * How loans and contracts are written off, the company parameter er010.
 */
package kd.fi.er.business.daily.reimburse;

public enum WriteOffTypeEnum {
    /** 原币核销 */
    ORGI_WO("1"),
    /** 本币核销 */
    LOCAL_WO("2");

    private final String value;

    WriteOffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
