// Stand-in for the Play Store's in-app billing service (a billing service is not rebuilt): the
// binder the anjlab library binds to. It lists the products it is given as not owned and answers
// every purchase unpaid (the user cancelled); only a test's own call (markOwned) makes one owned.
package stub.billing;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private final Map<String, String> titles;
    private final Map<String, Integer> yen;
    private final List<String> owned = new ArrayList<>();

    /** titles and yen: product id to the title and the price in yen that the store lists for it. */
    public PlayBillingService(Map<String, String> titles, Map<String, Integer> yen) {
        this.titles = titles;
        this.yen = yen;
    }

    public void markOwned(String productId) { owned.add(productId); }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override public int isBillingSupported(int apiVersion, String packageName, String type) { return "inapp".equals(type) ? 0 : 3; }

    @Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (!titles.containsKey(id)) continue;
            details.add("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"" + titles.get(id) + "\",\"description\":\"" + titles.get(id)
                    + "\",\"price\":\"¥" + yen.get(id) + "\",\"price_amount_micros\":" + yen.get(id) * 1000000L + ",\"price_currency_code\":\"JPY\"}");
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) { return response(1); }

    @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String id : owned) {
                items.add(id);
                data.add("{\"orderId\":\"order-" + id + "\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + id
                        + "\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"token-" + id + "\"}");
                signatures.add("");
            }
        }
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) { return 8; }

    @Override public int stub(int apiVersion, String packageName, String type) { return 0; }

    @Override public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) { return response(1); }

    @Override public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) { return response(1); }

    @Override public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) { return getPurchases(apiVersion, packageName, type, continuationToken); }

    @Override public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) { return isBillingSupported(apiVersion, packageName, type); }
}
