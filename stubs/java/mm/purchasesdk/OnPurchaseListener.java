// Stand-in for the result listener of China Mobile's MM operator billing SDK (ChinaMobileMmPay implements it
// by reflection, through a dynamic proxy).
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
    /** Keys of the result map: the pay code ordered and, when paid, the operator's order id. */
    String PAYCODE = "PayCode";
    String ORDERID = "OrderId";

    void onBillingFinish(String code, HashMap result);
}
