package com.belronor.wxlib.utils.mapsdk.utils.dns;

/**
 * DNS resource record types (RFC 1035, RFC 3596), with their type codes.
 */
public enum DnsRecordType {
    /**
     * UNKNOWN's -1 lies outside the 16-bit codes read from answers, so no record's code matches
     * it.
     */
    A(1), CNAME(5), AAAA(28), UNKNOWN(-1);

    public final int code;

    DnsRecordType(int code) {
        this.code = code;
    }

    /**
     * The type of that code; UNKNOWN, never null, for a code with no constant.
     */
    public static DnsRecordType getFor(int typeCode) {
        for (DnsRecordType type : values()) {
            if (type.code == typeCode) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
