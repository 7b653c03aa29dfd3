/*
 * Contract that each store backend and the PurchaseService facade implement. Product loading and
 * purchases answer asynchronously through the two handler interfaces, and finishTransaction tells
 * the store that a delivered purchase is done.
 */
package jp.cyriria.sdkcore.services.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import jp.cyriria.sdkcore.billing.Purchase;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.SYError;

public interface IPurchaseService {
    void setContext(Context context);

    interface LoadProductsHandler {
        void onSuccess(HashMap<String, Product> result);

        void onFailure(SYError error);
    }

    void setProductList(HashMap<String, Product> productList);

    void getProductList(LoadProductsHandler loadProductsHandler);

    interface PurchaseCreateHandler {
        /**
         * localMoneyType and paidQuantityInLocalMoney may be null when no price details could be
         * read for the purchase.
         */
        void onSuccess(boolean isResume, Purchase info, String depositId, String localMoneyType, String paidQuantityInLocalMoney);

        void onFailure(SYError error);

        void onCancel();

        void onFinish();
    }

	void create(Activity activity, String productId, String depositId, PurchaseCreateHandler purchaseCreateHandler);
    
	boolean onActivityResult(int requestCode, int resultCode,  Intent data);

    void resumePendingList(PurchaseCreateHandler handler);

    int countResumableItems();
    
    void onDestroy();
    
    void finishTransaction(Purchase info);
}
