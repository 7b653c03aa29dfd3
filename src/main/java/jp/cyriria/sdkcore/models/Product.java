package jp.cyriria.sdkcore.models;

import jp.cyriria.sdkcore.billing.SkuDetails;

/**
 * A product the app sells, keyed by its product id in the map given to setProductList.
 * getProductList sets skuDetails from the store.
 */
public class Product {
    public SkuDetails skuDetails;
}
