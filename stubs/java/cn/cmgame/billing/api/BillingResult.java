// Stand-in for the result codes of China Mobile's game base (NJ) operator billing SDK (ChinaMobileNjPay reads
// them by reflection). EXTRA_SENDSMS_TIMEOUT comes as the extra of a SUCCESS whose SMS timed out.
package cn.cmgame.billing.api;

public class BillingResult {
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;
    public static final int EXTRA_SENDSMS_TIMEOUT = 1001;
}
