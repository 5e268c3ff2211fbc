/*
 * Stores one regex string per carrier in an EnumMap behind synchronized accessors. A carrier that
 * was never set returns null, and a later set replaces the earlier pattern.
 */
package cn.uc.paysdk.lib.utils;

import java.util.EnumMap;
import java.util.Map;

/**
 * Phone number patterns of each carrier, as the authorization sets them.
 */
public class PhoneRegexConfig {
    public enum CarrierType {
        CM, CU, CT
    }

    private static final Map<CarrierType, String> REGEX = new EnumMap<CarrierType, String>(CarrierType.class);

    public static synchronized void setRegex(CarrierType type, String regex) {
        REGEX.put(type, regex);
    }

    public static synchronized String getRegex(CarrierType type) {
        return REGEX.get(type);
    }
}
