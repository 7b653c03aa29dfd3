/*
 * Amazon Appstore backend for IPurchaseService, built on PurchasingService, whose requests answer
 * later on the MyPurchasingListener registered in the constructor. Product details are fetched in
 * subsets of up to 100 ids. Each answer attaches details to the caller's products and requests the
 * next subset until all are done. Purchases and purchase updates turn receipts into Purchase
 * objects and report them through the most recently supplied PurchaseCreateHandler, with the
 * deposit id recorded at create time. The outer class and the listener share the product map, the
 * current subset, the handlers and the deposit map.
 */
package jp.cyriria.sdkcore.services.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.cyriria.sdkcore.billing.Inventory;
import jp.cyriria.sdkcore.billing.Purchase;
import jp.cyriria.sdkcore.billing.SkuDetails;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.internal.ApplicationError;
import jp.cyriria.sdkcore.services.PurchaseService;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;

import org.json.JSONException;
import org.json.JSONObject;

public class Amazon implements IPurchaseService {

    private static final String TAG = "IPurchaseService#Amazon";
    /**
     * Upper bound on product ids per getProductData call; 250 products go out as 100, 100 and 50.
     */
    private final int PRODUCT_SUBSET_CAPACITY = 100;
    private MyPurchasingListener listener;
    private Context context;
    /**
     * The caller's map itself, not a copy: onProductDataResponse removes unknown products from it.
     */
    private HashMap<String, Product> products;
    /**
     * Snapshot of the entries taken by setProductList; subsets are sliced from it starting at
     * productRequestIndex.
     */
    private List<Map.Entry<String, Product>> productEntries;
    private int productRequestIndex;
    private PurchaseService service;
	/**
	 * Filled only by onUserDataResponse, after getUserData.
	 */
	String userId;
    public Amazon(Context _context, String key) {
        context = _context;
        listener = new MyPurchasingListener();
        // The listener is registered before any other PurchasingService call, so later requests
        // have somewhere to deliver their answers.
        PurchasingService.registerListener(context, listener);
    }
	public void getUserData(){
		PurchasingService.getUserData();
	}
    @Override
    public void setProductList(HashMap<String, Product> productList) {
        products = productList;
        // setProductList must run before getProductList, which reads this list; each later call
        // takes a fresh snapshot.
        productEntries = new ArrayList<>(products.entrySet());
    }

    @Override
    public void getProductList(LoadProductsHandler loadProductsHandler) {
        if (loadProductsHandler == null) {
            throw new NullPointerException("loadProductsHandler");
        }

        // Only one load handler is kept; a second getProductList before the first finishes
        // replaces it and restarts from index 0.
        listener.loadProductsHandler = loadProductsHandler;

        productRequestIndex = 0;
        getNextProductList();
    }
    /**
     * Returns false once every entry has been requested, which is how onProductDataResponse knows
     * to report success.
     */
    private boolean getNextProductList()
    {
        if (productRequestIndex >= productEntries.size())
            return false;

        // For 250 entries and an index of 200, endIndex is min(300, 250) = 250.
        int endIndex = Math.min(productRequestIndex + PRODUCT_SUBSET_CAPACITY, productEntries.size());

        // The listener keeps this subset so that the response can match details back to these
        // products.
        listener.productList = productEntries.subList(productRequestIndex, endIndex);

        Set<String> productIds = new HashSet<>(listener.productList.size());

        for (Map.Entry<String, Product> product : listener.productList)
            productIds.add(product.getKey());

        // Advanced before the request, so the next call starts right after this subset.
        productRequestIndex = endIndex;

        PurchasingService.getProductData(productIds);
        return true;
    }

    @Override
    public void create(Activity activity, String productId, String depositId, PurchaseCreateHandler purchaseCreateHandler) {
        if (purchaseCreateHandler == null)
            throw new NullPointerException("purchaseCreateHandler is null.");

        // The handler and deposit id wait here for onPurchaseResponse. Only one handler is held at
        // a time, and the map is keyed by product id, so a second create for the same product
        // replaces its deposit id.
        listener.purchaseCreateHandler = purchaseCreateHandler;
        listener.depositMap.put(productId, depositId);
        RequestId requestId = PurchasingService.purchase(productId);
        Log.d(TAG, "Amazon IAP PurchasingService: requestId (" + requestId + ")");
    }

    /**
     * Reports a purchase to handler with the currency and price from its product's details. The
     * Google Play backend reports through here too.
     */
    static void deposit(HashMap<String, Product> products, PurchaseCreateHandler handler, Purchase purchase, String depositId, boolean isResume) {
        // Both values stay null if the product is unknown or its details can't be parsed, and the
        // handler still gets onSuccess.
        String localMoneyType = null;
        String paidQuantityInLocalMoney = null;
        
        Product product = products.get(purchase.getSku());
		if (product != null) {
			try {
				// Strips the "SkuDetails:" prefix from the details' text form and parses the rest
				// as JSON.
				JSONObject obj = new JSONObject(product.skuDetails.toString().replace("SkuDetails:", ""));
				localMoneyType = obj.getString("price_currency_code");
				// Converts micros to whole units: "1990000" becomes 1.99 and then the string
				// "1.99".
				paidQuantityInLocalMoney = String.valueOf(Double.valueOf(obj.getString("price_amount_micros")) / 1000000);
				paidQuantityInLocalMoney.substring(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
      
        Log.d(TAG, "deposit!!!");
        handler.onSuccess(isResume, purchase, depositId, localMoneyType, paidQuantityInLocalMoney);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Amazon results arrive through the listener, not as an activity result, so nothing is
        // consumed here.
        return false;
    }

    @Override
    public int countResumableItems() {
        // No pending items are tracked locally; pending receipts arrive only through
        // resumePendingList.
        return 0;
    }

    @Override
    public void resumePendingList(final IPurchaseService.PurchaseCreateHandler handler){
        if (handler == null) {
            throw new NullPointerException("handler is null.");
        }

        // Replaces the shared purchase handler, which then also receives answers to any
        // outstanding create. getPurchaseUpdates(false) asks for updates since the last call
        // rather than for every receipt.
        listener.purchaseCreateHandler = handler;
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void finishTransaction(Purchase _info){
        Log.d(TAG, "info " + _info);

        Log.d(TAG, _info.getSku() + " fulfilled");

        // Tells Amazon the receipt was fulfilled, using the receipt id carried in the Purchase.
        PurchasingService.notifyFulfillment(_info.getReceiptId(), FulfillmentResult.FULFILLED);
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    private class MyPurchasingListener implements PurchasingListener {
        public LoadProductsHandler loadProductsHandler;
        List<Map.Entry<String, Product>> productList;
        public PurchaseCreateHandler purchaseCreateHandler;
        /**
         * Keyed by product id. Nothing in this class removes entries, so a lookup returns the last
         * deposit id passed to create for that SKU.
         */
        public HashMap<String, String> depositMap = new HashMap<String, String>();
		
		@Override
		public void onUserDataResponse(final UserDataResponse userDataResponse) {
			final UserData ud = userDataResponse.getUserData();
			Log.d("user", ud.getUserId() + ":" + ud.getMarketplace());
			// Sets the outer userId field.
			userId = ud.getUserId();
		}
		
        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {
            // Throws when a product response arrives without a load in progress.
            if (loadProductsHandler == null)
                throw new NullPointerException("loadProductsHandler");

            ArrayList<String> productIds = new ArrayList<>();
            Inventory inv = new Inventory();
            
            Map<String, com.amazon.device.iap.model.Product> pData = productDataResponse.getProductData();
            // Builds an Inventory of SkuDetails from every product Amazon returned in this
            // response.
            for(String key: pData.keySet()){
                    productIds.add(key);
            
            	com.amazon.device.iap.model.Product p = pData.get(key);
                    Log.d(TAG, "Found sku details for " + key + " with price " + p.toString());
                    SkuDetails detail = new SkuDetails("inapp", p.getSku(), p.getProductType().toString(), p.getPrice(), p.getTitle(), p.getDescription());
                    inv.addSkuDetails(detail);
                }
            Log.d("product", "Amazon find " + productDataResponse.getProductData().keySet().size() + " products.");
            for (Map.Entry<String, Product> e : productList) {
            	final String product_id = e.getKey(); 
                final Product product = e.getValue();
                // Products in the current subset that Amazon did not return are removed from the
                // products map, so the final map holds only products with details.
                if (inv.hasDetails(product_id)) {
                    product.skuDetails = inv.getSkuDetails(product_id);
                } else {
                    products.remove(product_id);
                    Log.w(TAG, "Sku details not found for " + product_id);
                }
            }

            // request the next subset; report success once every subset has been answered
            if (!Amazon.this.getNextProductList())
                loadProductsHandler.onSuccess(products);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            String requestId = purchaseResponse.getRequestId().toString();
            // This local userId shadows the outer field for the rest of the method.
            String userId = purchaseResponse.getUserData().getUserId();
            PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
            String errorMessage = null;

            try {
                Log.d(TAG, "Purchase Response" + purchaseResponse.toJSON().toString());
            }
            catch (JSONException e) {

            }

            switch (status) {
                case SUCCESSFUL:
                    Receipt receipt = purchaseResponse.getReceipt();
                    Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());

                    // The Purchase carries the request id, package name, SKU, purchase time and
                    // receipt text, with the user id from this response; the remaining fields are
                    // zero or empty.
                    Purchase p = new Purchase(
                        receipt.getProductType().toString(),
                        requestId,
                        context.getPackageName(),
                        receipt.getSku(),
                        receipt.getPurchaseDate().getTime(),
                        0,
                        "",
                        "",
                        "",
                        receipt.toString(),
                        userId);

                    // Null if create was never called for this SKU on this listener.
                    String depositId = depositMap.get(receipt.getSku());

                    // 購入に引き換える
                    deposit(products, purchaseCreateHandler, p, depositId, false);
                    break;

                // Every non-success status from here to NOT_SUPPORTED ends in onFailure with a
                // matching error; any other status falls to default and reports nothing.
                case ALREADY_PURCHASED:
                    errorMessage = "onPurchaseResponse: already purchased, should never get here for a consumable.";
                    Log.d(TAG, errorMessage);
                    purchaseCreateHandler.onFailure(ApplicationError.purchaseFlowError(errorMessage));
                    break;

                case INVALID_SKU:
                    errorMessage = "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.";
                    Log.d(TAG, errorMessage);
                    purchaseCreateHandler.onFailure(ApplicationError.invalidProductError(errorMessage));
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    try {
                        errorMessage = "onPurchaseResponse: failed to remove purchasing request from local storage" + purchaseResponse.toJSON().toString();
                    } catch (JSONException e) {
                        errorMessage = "onPurchaseResponse: failed to remove purchasing request from local storage" + purchaseResponse.getRequestStatus();
                    }
                    Log.d(TAG, errorMessage);
                    purchaseCreateHandler.onFailure(ApplicationError.purchaseFlowError(errorMessage));
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            String requestId = purchaseUpdatesResponse.getRequestId().toString();
            String userId = purchaseUpdatesResponse.getUserData().getUserId();
            PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
            String errorMessage = null;

            try {
                Log.d(TAG, "Purchase Updates Response" + purchaseUpdatesResponse.toJSON().toString());
            }
            catch (JSONException e) {

            }

            switch (status) {

                case SUCCESSFUL:
                    List<Receipt> pendingReceipts = purchaseUpdatesResponse.getReceipts();

                    // Each receipt goes straight to the handler with isResume false and null
                    // currency and amount, since this path does not go through deposit.
                    for (Receipt receipt : pendingReceipts) {
                        Log.d(TAG, "onPurchaseUpdatesResponse: receipt json:" + receipt.toJSON());

                        Purchase p = new Purchase(
                            receipt.getProductType().toString(),
                            requestId,
                            context.getPackageName(),
                            receipt.getSku(),
                            receipt.getPurchaseDate().getTime(),
                            0,
                            "",
                            "",
                            "",
                            receipt.toString(),
                            userId);

                        // Deposit ids come only from create calls made on this listener, so
                        // receipts from earlier sessions get null.
                        String depositId = depositMap.get(receipt.getSku());

                        // 購入に引き換える
                        purchaseCreateHandler.onSuccess(false, p, depositId, null, null);
                    }

                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    // Fallback text, kept when the response can't be turned into JSON.
                    errorMessage = "onPurchaseUpdatesResponse: failed to remove purchasing request from local storage with unknwon error";
                    try {
                        errorMessage = "onPurchaseUpdatesResponse: failed to remove purchasing request from local storage" + purchaseUpdatesResponse.toJSON().toString();
                    } catch (JSONException e) {

                    }

                    Log.d(TAG, errorMessage);
                    purchaseCreateHandler.onFailure(ApplicationError.purchaseFlowError(errorMessage));
                    break;

                default:
                    break;
            }
        }
    }
}
