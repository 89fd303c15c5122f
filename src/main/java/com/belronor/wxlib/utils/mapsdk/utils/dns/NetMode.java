package com.belronor.wxlib.utils.mapsdk.utils.dns;

/**
 * Which address families a lookup keeps: both, IPv4 only or IPv6 only.
 */
public enum NetMode {
    IPAUTO(0), IPV4(1), IPV6(2);

    /**
     * Resolver compares this value for equality, not as bit flags.
     */
    public final int bit;

    NetMode(int bit) {
        this.bit = bit;
    }
}
