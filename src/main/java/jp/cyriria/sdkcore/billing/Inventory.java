/*
 * Keeps the SkuDetails a store returned, keyed by each one's SKU, so getProductList can match them
 * against the caller's product ids. A second entry for the same SKU replaces the first.
 */
package jp.cyriria.sdkcore.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details a store returned, by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    public void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
