/*
 * Bridges Google Play Billing subscriptions to JavaScript through Capacitor. buy and owned both go
 * through connected(), which lazily builds one BillingClient and queues work until the connection
 * is ready. buy stores its call in pending. The PurchasesUpdatedListener later resolves or rejects
 * that single stored call, so only one purchase can be open at a time. owned answers directly from
 * the queried purchase list.
 */
package app.galnolor.cashflow;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Google Play Billing köprüsü.
 *
 *  Akış: buy() → ürünü/offer'ı sorgula → launchBillingFlow → PurchasesUpdatedListener sonucu
 *  JS'ye iletir. obfuscatedAccountId yalnızca Play'e iletilir. */
@CapacitorPlugin(name = "PwBilling")
public class PwBillingPlugin extends Plugin {

    /**
     * Created on first use and shared by every call.
     */
    private BillingClient client;
    /**
     * The buy call awaiting its result from the listener; null when no purchase is open.
     */
    private PluginCall pending;
    /**
     * Pairs of [PluginCall, Ready] queued during connection. Access to them and to connecting
     * synchronizes on waiting.
     */
    private final ArrayList<Object[]> waiting = new ArrayList<>();
    private boolean connecting = false;

    /**
     * The listener takes and clears pending first, so each result answers at most one call. A
     * result that arrives with no open call is dropped.
     */
    private final PurchasesUpdatedListener updates = (r, list) -> {
        PluginCall c = pending; pending = null;
        if (c == null) return;
        int code = r.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
            // Only the first purchase is reported; productId is its first product, or "" if it has
            // none.
            Purchase p = list.get(0);
            JSObject o = new JSObject();
            o.put("purchaseToken", p.getPurchaseToken());
            o.put("productId", p.getProducts().isEmpty() ? "" : p.getProducts().get(0));
            // True when payment is still outstanding, which the client allows because pending
            // purchases are enabled.
            o.put("pending", p.getPurchaseState() == Purchase.PurchaseState.PENDING);
            c.resolve(o); return;
        }
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // İptal hata değil; JS ayırt edebilsin diye cancelled ile çözümle.
            JSObject o = new JSObject(); o.put("cancelled", true); c.resolve(o); return;
        }
        // The message is Play's debug message when non-empty, otherwise "Google Play: " plus the
        // code. The error code is the numeric response code as a string.
        c.reject(r.getDebugMessage() != null && !r.getDebugMessage().isEmpty()
            ? r.getDebugMessage() : "Google Play: " + code, String.valueOf(code));
    };

    private void connected(PluginCall c, Ready r) {
        if (client == null) client = BillingClient.newBuilder(getContext())
            .setListener(updates).enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        // Already connected: run at once without queuing.
        if (client.isReady()) { r.run(); return; }
        synchronized (waiting) {
            waiting.add(new Object[]{ c, r });
            // Bağlantı zaten kuruluyorsa ikinci startConnection başlatma; bekleyenler ilk kurulumun sonucunu alır.
            if (connecting) return;
            connecting = true;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult br) {
                // The queue is copied and cleared under the lock, then processed outside it. Each
                // entry either runs, or has its call rejected with "unavailable".
                ArrayList<Object[]> q; synchronized (waiting) { q = new ArrayList<>(waiting); waiting.clear(); connecting = false; }
                for (Object[] e : q) {
                    if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) ((Ready) e[1]).run();
                    else ((PluginCall) e[0]).reject("Google Play is not available: " + br.getDebugMessage(), "unavailable");
                }
            }
            @Override public void onBillingServiceDisconnected() {
                synchronized (waiting) { connecting = false; }   // bir sonraki çağrı yeniden bağlansın
            }
        });
    }
    /**
     * Work deferred until the client is connected.
     */
    private interface Ready { void run(); }

    @PluginMethod
    public void buy(PluginCall call) {
        String productId = call.getString("productId", "");
        String basePlanId = call.getString("basePlanId", "");
        String accountId = call.getString("accountId", "");
        if (productId.isEmpty()) { call.reject("No product.", "invalid"); return; }
        // Refused because the listener can answer only the one stored pending call.
        if (pending != null) { call.reject("A purchase is already open.", "busy"); return; }

        connected(call, () -> {
            QueryProductDetailsParams qp = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build()))
                .build();
            // The product is looked up as a subscription, so one-time products are not found here.
            client.queryProductDetailsAsync(qp, (res, qr) -> {
                List<ProductDetails> dlist = qr == null ? null : qr.getProductDetailsList();
                if (res.getResponseCode() != BillingClient.BillingResponseCode.OK || dlist == null || dlist.isEmpty()) {
                    call.reject("This plan is not in Google Play yet.", "no_product"); return;
                }
                ProductDetails pd = dlist.get(0);
                List<ProductDetails.SubscriptionOfferDetails> offers =
                    pd.getSubscriptionOfferDetails();
                if (offers == null || offers.isEmpty()) {
                    call.reject("This plan has no offer in Google Play.", "no_offer"); return;
                }
                // Example: basePlanId "monthly", offers A(monthly, no offerId), B(yearly),
                // C(monthly, offerId "promo"). A is taken first, B is skipped, and C replaces A.
                // With an empty basePlanId every offer is considered.
                ProductDetails.SubscriptionOfferDetails offer = null;
                for (ProductDetails.SubscriptionOfferDetails o : offers) {
                    if (!basePlanId.isEmpty() && !basePlanId.equals(o.getBasePlanId())) continue;
                    // İlk eşleşeni al; sonra offerId'si olan (promosyonlu) eşleşenler onun yerine geçer.
                    if (offer != null && o.getOfferId() == null) continue;
                    offer = o;
                }
                // No offer matched basePlanId, so the product's first offer is used.
                if (offer == null) offer = offers.get(0);

                BillingFlowParams.Builder fb = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(pd).setOfferToken(offer.getOfferToken()).build()));
                // The account id is passed to Play only when the caller supplied one.
                if (!accountId.isEmpty()) fb.setObfuscatedAccountId(accountId);

                // launchBillingFlow UI thread'inde çağrılır.
                pending = call;
                // Captured so the failure branch clears pending only if it still holds this call.
                PluginCall opened = call;
                getActivity().runOnUiThread(() -> {
                    BillingResult br = client.launchBillingFlow(getActivity(), fb.build());
                    // launch başarısız olduysa bekleyeni serbest bırak ki sonraki satın alma reddedilmesin.
                    if (br.getResponseCode() != BillingClient.BillingResponseCode.OK && pending == opened) {
                        pending = null;
                        opened.reject("Google Play: " + br.getDebugMessage(),
                            String.valueOf(br.getResponseCode()));
                    }
                });
            });
        });
    }

    /** Satın alınmış (PURCHASED durumundaki) abonelikleri döndürür. */
    @PluginMethod
    public void owned(PluginCall call) {
        // A null list resolves with an empty purchases array.
        connected(call, () -> client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            (r, list) -> {
                JSArray arr = new JSArray();
                if (list != null) for (Purchase p : list) {
                    // Pending and other non-purchased states are left out.
                    if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                    JSObject o = new JSObject();
                    o.put("purchaseToken", p.getPurchaseToken());
                    o.put("productId", p.getProducts().isEmpty() ? "" : p.getProducts().get(0));
                    o.put("acknowledged", p.isAcknowledged());
                    arr.put(o);
                }
                JSObject out = new JSObject(); out.put("purchases", arr);
                call.resolve(out);
            }));
    }
}
