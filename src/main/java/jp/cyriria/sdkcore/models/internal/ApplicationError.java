/*
 * Builds SYError values with fixed codes. GooglePlay turns Play's item-unavailable response into
 * invalidProductError and its other failures into purchaseFlowError.
 */
package jp.cyriria.sdkcore.models.internal;

import jp.cyriria.sdkcore.models.SYError;

/**
 * The library's own errors, one code each.
 */
public class ApplicationError {
    public static final int PLATFORM_CONFIG_ERROR = 1001;
    public static final int PURCHASE_FLOW_ERROR = 1002;
    public static final int INVALID_PRODUCT_ERROR = 1003;

    /**
     * The message puts the key first, so key "storeKey" with message "missing" gives "storeKey:
     * missing".
     */
    public static SYError platformConfigError(String key, String message) {
        return new SYError(PLATFORM_CONFIG_ERROR, key + ": " + message);
    }

    public static SYError purchaseFlowError(String message) {
        return new SYError(PURCHASE_FLOW_ERROR, message);
    }

    public static SYError invalidProductError(String message) {
        return new SYError(INVALID_PRODUCT_ERROR, message);
    }
}
