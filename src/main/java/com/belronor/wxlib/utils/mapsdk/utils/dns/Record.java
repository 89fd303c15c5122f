package com.belronor.wxlib.utils.mapsdk.utils.dns;

import java.util.Locale;
import java.util.Objects;

/**
 * A DNS resource record.
 */
public final class Record {
    /** The record data in string representation */
    public final String value;

    /** Type code as defined in the DNS specification */
    public final int typeCode;

    /** Record type as defined by {@link DnsRecordType} */
    public final DnsRecordType typeEnum;

    /** Time to live */
    public final int ttl;

    /** Timestamp associated with the record */
    public final long timeStamp;

    public Record(String value, int typeCode, int ttl, long timestamp) {
        this.value = value;
        this.typeCode = typeCode;
        this.typeEnum = DnsRecordType.getFor(typeCode);
        this.ttl = ttl;
        this.timeStamp = timestamp;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Record)) {
            return false;
        }
        final Record otherResource = (Record)obj;

        // typeEnum is not compared because it is derived from typeCode.
        return value.equals(otherResource.value) &&
                typeCode == otherResource.typeCode &&
                ttl == otherResource.ttl &&
                timeStamp == otherResource.timeStamp;
    }

    @Override public int hashCode() {
        return Objects.hash(value, typeCode, ttl, timeStamp);
    }

    @Override public String toString() {
        // Types with no named constant fall back to their numeric code, for example "type-99".
        final String type = typeEnum == DnsRecordType.UNKNOWN ? "type-" + typeCode : typeEnum.name();

        // The English locale fixes the grouping separator, so a TTL of 86400 always prints as
        // "86,400".
        return String.format(Locale.ENGLISH, "[%s]\t%s  TTL:%,d", type, value, ttl);
    }
}
