/*
 * Implements both purchase handler interfaces. Each call appends one line to calls, so tests can
 * compare order and content as strings. purchases keeps the Purchase from each onSuccess in the
 * same order, so tests can pass them to finishTransaction.
 */
package jp.cyriria.sdkcore.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.cyriria.sdkcore.billing.Purchase;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.SYError;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;

/** Handlers that write down each call, one line each. */
public class Recorder implements IPurchaseService.LoadProductsHandler, IPurchaseService.PurchaseCreateHandler {
    public final List<String> calls = new ArrayList<>();
    public final List<Purchase> purchases = new ArrayList<>();

    @Override
    public void onSuccess(HashMap<String, Product> result) {
        // Prints the key set, for example "products [gem100]".
        calls.add("products " + result.keySet());
    }

    @Override
    public void onSuccess(boolean isResume, Purchase info, String depositId, String localMoneyType, String paidQuantityInLocalMoney) {
        purchases.add(info);
        // For example "bought gem100 deposit-1 JPY 120.0". A null money type or amount prints as
        // "null".
        calls.add((isResume ? "resumed " : "bought ") + info.getSku() + " " + depositId + " " + localMoneyType + " " + paidQuantityInLocalMoney);
    }

    @Override
    public void onFailure(SYError error) {
        // Keeps only the error code; the message is dropped.
        calls.add("failure " + error.getCode());
    }

    @Override
    public void onCancel() {
        calls.add("cancel");
    }

    @Override
    public void onFinish() {
        calls.add("finish");
    }
}
