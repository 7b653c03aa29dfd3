/*
 * Binds to Play's In-app Billing service and queues each call in pendingCalls until the binding
 * connects. getProductList asks for SKU details in chunks and writes them into the caller's
 * product map, removing any products Play lacks. create stores the handler, deposit id and request
 * code, then opens the buy screen; onActivityResult later reads that stored state and checks the
 * result's RSA signature against storeKey before passing the purchase to Amazon.deposit.
 * resumePendingList reports owned purchases that have not been consumed, and finishTransaction
 * consumes one so that it is no longer counted. setProductList must be called before
 * getProductList, create or resumePendingList run, because they read products.
 */
package jp.cyriria.sdkcore.services.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.cyriria.sdkcore.billing.Inventory;
import jp.cyriria.sdkcore.billing.Purchase;
import jp.cyriria.sdkcore.billing.SkuDetails;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.SYError;
import jp.cyriria.sdkcore.models.internal.ApplicationError;
import jp.cyriria.sdkcore.services.PurchaseService;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play backend on In-app Billing v3, bound in the constructor. Calls made before the
 * billing service connects run once it does. The buy screen answers through onActivityResult.
 */
public class GooglePlay implements IPurchaseService {

    private static final String TAG = "IPurchaseService#GooglePlay";
    /**
     * Sent as the API version on every billing call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Maximum number of SKUs in one getSkuDetails call.
     */
    private static final int PRODUCT_SUBSET_CAPACITY = 20;
    /**
     * These are Play's response codes. Code 1 is treated as a cancel, code 4 becomes an invalid
     * product error, and any other code other than 0 is a purchase flow error.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /**
     * Used for the package name on every billing call and for binding and unbinding. setContext
     * can replace it.
     */
    private Context context;
    private final String storeKey;
    /**
     * Null until the connection is made and again after a disconnect. whenConnected uses it to
     * decide between running a call now and queuing it.
     */
    private IInAppBillingService billing;
    /**
     * Holds the calls made while billing is null. They run in the order they were added, once the
     * service connects.
     */
    private final List<Runnable> pendingCalls = new ArrayList<>();
    /**
     * The caller's own map, not a copy. getProductList removes entries from it and sets skuDetails
     * on the products in it.
     */
    private HashMap<String, Product> products;
    /**
     * These three fields hold only the latest create call's state, and onActivityResult reads
     * them. A create made before the previous buy screen answers replaces them.
     */
    private PurchaseCreateHandler purchaseCreateHandler;
    private String depositId;
    private int requestCode;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // billing is set before the queue runs. A whenConnected call made from inside a queued
            // call therefore runs at once and is never added to the list being iterated.
            billing = IInAppBillingService.Stub.asInterface(binder);
            for (Runnable call : pendingCalls)
                call.run();
            pendingCalls.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Calls made after this point queue again until the next connection.
            billing = null;
        }
    };

    public GooglePlay(Context _context, String key) {
        context = _context;
        storeKey = key;
        // setPackage makes the intent explicit, which bindService requires.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void whenConnected(Runnable call) {
        if (billing != null)
            call.run();
        else
            pendingCalls.add(call);
    }

    /**
     * For example, response 4 from getSkuDetails gives an invalid product error with message
     * "getSkuDetails: response code 4". Any other code gives a purchase flow error.
     */
    private SYError responseError(String call, int response) {
        String errorMessage = call + ": response code " + response;
        Log.d(TAG, errorMessage);
        if (response == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE)
            return ApplicationError.invalidProductError(errorMessage);
        return ApplicationError.purchaseFlowError(errorMessage);
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setProductList(HashMap<String, Product> productList) {
        products = productList;
    }

    @Override
    public void getProductList(final LoadProductsHandler loadProductsHandler) {
        // Fails at the call itself rather than inside a deferred callback, where the exception
        // would surface in the connection callback.
        if (loadProductsHandler == null)
            throw new NullPointerException("loadProductsHandler");

        whenConnected(() -> {
            List<String> skus = new ArrayList<>(products.keySet());
            Inventory inv = new Inventory();
            try {
                // Queries in chunks of 20. For 45 SKUs, i takes the values 0, 20 and 40, giving
                // sublists [0,20), [20,40) and [40,45).
                for (int i = 0; i < skus.size(); i += PRODUCT_SUBSET_CAPACITY) {
                    Bundle query = new Bundle();
                    // The sublist is only a view and putStringArrayList takes an ArrayList, so it
                    // is copied.
                    query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.subList(i, Math.min(i + PRODUCT_SUBSET_CAPACITY, skus.size()))));
                    Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
                    int response = details.getInt("RESPONSE_CODE");
                    // The first failing chunk reports one failure and ends the call. Details from
                    // earlier chunks are dropped, and the caller's map is left untouched.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        loadProductsHandler.onFailure(responseError("getSkuDetails", response));
                        return;
                    }
                    for (String json : details.getStringArrayList("DETAILS_LIST"))
                        inv.addSkuDetails(new SkuDetails(json));
                }
            } catch (RemoteException | JSONException e) {
                loadProductsHandler.onFailure(ApplicationError.purchaseFlowError("getSkuDetails: " + e));
                return;
            }
            // As on Amazon, products the store did not return are removed from the caller's map.
            for (Iterator<Map.Entry<String, Product>> it = products.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Product> e = it.next();
                if (inv.hasDetails(e.getKey())) {
                    e.getValue().skuDetails = inv.getSkuDetails(e.getKey());
                } else {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the same map.
                    it.remove();
                    Log.w(TAG, "Sku details not found for " + e.getKey());
                }
            }
            // The handler receives the same map instance the caller passed to setProductList.
            loadProductsHandler.onSuccess(products);
        });
    }

    @Override
    public void create(final Activity activity, final String productId, final String depositId, final PurchaseCreateHandler purchaseCreateHandler) {
        if (purchaseCreateHandler == null)
            throw new NullPointerException("purchaseCreateHandler is null.");

        // The state is stored before queuing, so it is in place even when the buy call runs later
        // on connect.
        this.purchaseCreateHandler = purchaseCreateHandler;
        this.depositId = depositId;
        whenConnected(() -> {
            try {
                // The deposit id travels as developer payload and comes back with the purchase.
                Bundle buy = billing.getBuyIntent(API_VERSION, context.getPackageName(), productId, ITEM_TYPE_INAPP, depositId);
                int response = buy.getInt("RESPONSE_CODE");
                // A non-OK response reports a failure and no buy screen opens. For example, an
                // unknown SKU answered with code 4 gives INVALID_PRODUCT_ERROR.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    purchaseCreateHandler.onFailure(responseError("getBuyIntent", response));
                    return;
                }
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                // Each buy gets a new code, and onActivityResult accepts only that code.
                requestCode = PurchaseService.GetRequestCode();
                // The result goes to the activity's onActivityResult, which MainActivity forwards
                // to PurchaseService.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } catch (RemoteException | IntentSender.SendIntentException e) {
                purchaseCreateHandler.onFailure(ApplicationError.purchaseFlowError("getBuyIntent: " + e));
            }
        });
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the activity handle results that belong to other requests.
        if (requestCode != this.requestCode)
            return false;

        // A missing intent counts as a user cancel. A missing RESPONSE_CODE extra counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // RESULT_CANCELED is checked first, so a cancelled activity is reported as a cancel
        // whatever response code it carries.
        if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            purchaseCreateHandler.onCancel();
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            purchaseCreateHandler.onFailure(responseError("purchase", response));
        } else {
            Purchase purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            // A null purchase (bad signature, malformed JSON or missing extras) fails with
            // PURCHASE_FLOW_ERROR. Otherwise the purchase goes to Amazon.deposit with the stored
            // deposit id and isResume set to false.
            if (purchase == null)
                purchaseCreateHandler.onFailure(ApplicationError.purchaseFlowError("purchase: signature does not verify"));
            else
                Amazon.deposit(products, purchaseCreateHandler, purchase, depositId, false);
        }
        // Returns true even after reporting a failure, so the activity does not handle this result
        // again.
        return true;
    }

    /**
     * Returns the purchase of json when signature is its signature by storeKey's owner, else null.
     */
    private Purchase verifiedPurchase(String json, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // storeKey must be a Base64 X.509 RSA public key. A malformed key ends in the catch
            // below and returns null.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(storeKey, Base64.DEFAULT))));
            // Verifies the exact UTF-8 bytes of json. Any edit, such as a changed developer
            // payload, makes verify return false.
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
                return null;
            // JSON is parsed only after the signature checks. productId and purchaseToken are
            // required; the other fields default to empty or 0. The signature is stored as the
            // receipt, and userId is null.
            JSONObject o = new JSONObject(json);
            return new Purchase(ITEM_TYPE_INAPP, o.optString("orderId"), o.optString("packageName"), o.getString("productId"),
                o.optLong("purchaseTime"), o.optInt("purchaseState"), o.optString("developerPayload"), o.getString("purchaseToken"),
                json, signature, null);
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException | NullPointerException e) {
            Log.w(TAG, "purchase not verified: " + e);
            return null;
        }
    }

    /**
     * The owned purchases not yet consumed whose signatures verify.
     */
    private List<Purchase> ownedPurchases() throws RemoteException {
        List<Purchase> owned = new ArrayList<>();
        // Passes no continuation token and reads only the one bundle returned.
        Bundle items = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        // A non-OK response gives an empty list rather than an error.
        if (items.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
            return owned;
        List<String> data = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatures = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The data and signature lists are matched by index. Purchases that fail verification are
        // dropped without a report.
        for (int i = 0; i < data.size(); i++) {
            Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
            if (purchase != null)
                owned.add(purchase);
        }
        return owned;
    }

    @Override
    public void resumePendingList(final PurchaseCreateHandler handler) {
        if (handler == null)
            throw new NullPointerException("handler is null.");

        whenConnected(() -> {
            try {
                // Each purchase's own developer payload serves as its deposit id, because the
                // depositId field belongs only to the latest create. isResume is true.
                for (Purchase purchase : ownedPurchases())
                    Amazon.deposit(products, handler, purchase, purchase.getDeveloperPayload(), true);
            } catch (RemoteException e) {
                // An exception ends the walk. Purchases already reported stay reported.
                handler.onFailure(ApplicationError.purchaseFlowError("getPurchases: " + e));
            }
        });
    }

    @Override
    public int countResumableItems() {
        try {
            // Returns 0 before the service connects instead of queuing, since a count must be
            // returned at once. Once connected, it makes the remote call on the calling thread.
            return billing == null ? 0 : ownedPurchases().size();
        } catch (RemoteException e) {
            return 0;
        }
    }

    @Override
    public void onDestroy() {
        context.unbindService(connection);
    }

    @Override
    public void finishTransaction(final Purchase _info) {
        whenConnected(() -> {
            try {
                // Consuming removes the purchase from getPurchases, so countResumableItems drops
                // by one. The response code is only logged.
                int response = billing.consumePurchase(API_VERSION, context.getPackageName(), _info.getToken());
                Log.d(TAG, _info.getSku() + " consumed, response code " + response);
            } catch (RemoteException e) {
                Log.w(TAG, "consumePurchase: " + e);
            }
        });
    }
}
