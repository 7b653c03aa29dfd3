/*
 * Implements the real AIDL interface with no UI of its own. The test stands in for the Play
 * Store's buy screen by passing buyScreen()'s intent to onActivityResult.
 */
package jp.cyriria.sdkcore.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the Play Store's side of In-app Billing v3, for tests only, handed to the app's
 * bindService. It holds its own catalog, the purchases owned and an RSA key pair whose public half
 * (publicKey()) the app passes as storeKey. Its buy screen answers a cancel unless the test has
 * called userPays(). The calls the library does not make answer 3 (billing unavailable).
 */
public class PlayStore extends IInAppBillingService.Stub {
    private final Application app;
    private final KeyPair keys;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    /** Purchase JSON of each owned purchase, by token. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    private String buyingSku;
    private String buyingPayload;
    private boolean paid;

    public PlayStore(Application app) throws GeneralSecurityException {
        this.app = app;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
    }

    public String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void addProduct(String sku, String title, String currency, long priceMicros) throws JSONException {
        String price = Currency.getInstance(currency).getSymbol() + BigDecimal.valueOf(priceMicros, 6).stripTrailingZeros().toPlainString();
        catalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
            .put("price_amount_micros", priceMicros).put("price_currency_code", currency).put("title", title).put("description", title));
    }

    /** The user pays on the buy screens that follow. */
    public void userPays() {
        paid = true;
    }

    /** The buy screen's answer, as the result data for onActivityResult. */
    public Intent buyScreen() throws Exception {
        if (!paid)
            return new Intent().putExtra("RESPONSE_CODE", 1);
        String token = "token-" + (owned.size() + 1);
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", app.getPackageName())
            .put("productId", buyingSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("developerPayload", buyingPayload).put("purchaseToken", token).toString();
        owned.put(token, json);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
            .putExtra("INAPP_DATA_SIGNATURE", sign(json));
    }

    private String sign(String json) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String skuOf(String json) {
        try {
            return new JSONObject(json).getString("productId");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        // The type argument is ignored here, so every listed product comes back as "inapp". The
        // Play Store returns only the products of the requested type.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku))
                details.add(catalog.get(sku).toString());
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalog.containsKey(sku))
            return response(4);
        for (String json : owned.values()) {
            if (skuOf(json).equals(sku))
                return response(7);
        }
        buyingSku = sku;
        buyingPayload = developerPayload;
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
            new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Every owned purchase comes back in one bundle, whatever the type. No
        // INAPP_CONTINUATION_TOKEN is ever set, so the continuationToken argument has no effect.
        for (String json : owned.values()) {
            skus.add(skuOf(json));
            data.add(json);
            signatures.add(sign(json));
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // This always answers 3, billing unavailable. The Play Store answers 0 when billing is
        // supported for the given API version and type.
        return 3;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return 3;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(3);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(3);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(3);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return 3;
    }
}
