package jp.cyriria.sdkcore.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reported. receipt is the store's proof of it: Amazon's receipt JSON, or
 * Google Play's signature of originalJson.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String token;
    private final String receipt;

    public Purchase(String itemType, String orderId, String packageName, String sku, long purchaseTime, int purchaseState,
                    String developerPayload, String token, String originalJson, String receipt, String userId) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.token = token;
        this.receipt = receipt;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    /**
     * The "receiptId" of an Amazon receipt; null when receipt is not such JSON.
     */
    public String getReceiptId() {
        try {
            return new JSONObject(receipt).getString("receiptId");
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
