// Stand-in for the result codes of China Mobile's MM operator billing SDK (ChinaMobileMmPay reads them by
// reflection). The three codes below count as paid; any other code is unpaid.
package mm.purchasesdk.core;

public class PurchaseCode {
    public static final String BILL_ORDER_OK = "102";
    public static final String AUTH_OK = "104";
    public static final String WEAK_ORDER_OK = "1001";
}
