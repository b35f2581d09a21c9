package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service: a store in this process that knows the products its caller adds
 * and the purchases it owns. Its buy flow answers unpaid, as when the buyer backs out; only pay() makes it pay.
 */
public class InAppBillingStore extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.android.vending";

    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<String, String>();
    /** Owned purchases by product: purchase data, signature, purchase token. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public InAppBillingStore(Context context) {
        this.context = context;
    }

    public void addProduct(String sku, String title, String price) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price", price).toString());
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle result = response(0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) {
            return response(4);
        }
        if (owned.containsKey(sku)) {
            return response(7);
        }
        Intent buyFlow = new Intent(PACKAGE + ".billing.PURCHASE").setPackage(PACKAGE)
                .putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle result = response(0);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, buyFlow, PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> purchaseData = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            skus.add(purchase.getKey());
            purchaseData.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle result = response(0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> purchases = owned.values().iterator(); purchases.hasNext(); ) {
            if (purchases.next()[2].equals(purchaseToken)) {
                purchases.remove();
                return 0;
            }
        }
        return 8;
    }

    /** The buy flow's result data as the buyer backs out, with the result code RESULT_CANCELED. */
    public Intent answer(Intent buyFlow) {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    /** The buy flow's result data when the buyer pays, with the result code RESULT_OK: the product is owned from then on. */
    public Intent pay(Intent buyFlow) throws JSONException {
        String sku = buyFlow.getStringExtra("sku");
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("packageName", buyFlow.getStringExtra("packageName"))
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyFlow.getStringExtra("developerPayload"))
                .put("purchaseToken", token).toString();
        String signature = sign(data);
        owned.put(sku, new String[] { data, signature, token });
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /**
     * The stub signs with a Base64 SHA-256 digest of the data, not the RSA signature Google Play
     * gives, so the signature does not verify against the app's public key.
     */
    private static String sign(String data) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
