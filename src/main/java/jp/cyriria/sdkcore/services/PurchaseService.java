/*
 * Chooses a store billing backend by name and forwards every IPurchaseService call to it, so
 * callers work with one type whatever the store. The constructor maps "amazon" to Amazon and any
 * other string, "googleplay" included, to GooglePlay; a null serviceType makes the String switch
 * throw NullPointerException. Static helpers keep purchase bookkeeping in private
 * SharedPreferences files, one file per product id or per given name, and hand out request codes
 * from a shared counter.
 */
package jp.cyriria.sdkcore.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

import jp.cyriria.sdkcore.billing.Purchase;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.SYError;
import jp.cyriria.sdkcore.models.internal.ApplicationError;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;
import jp.cyriria.sdkcore.services.purchase.Amazon;
import jp.cyriria.sdkcore.services.purchase.GooglePlay;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseService implements IPurchaseService {
	/**
	 * Shared by all instances; GetRequestCode pre-increments it, so the first code handed out is
	 * 2, then 3, and so on.
	 */
	static int requestCode = 1;
    /**
     * Backend picked once in the constructor; each interface method below passes its arguments to
     * it unchanged.
     */
    protected IPurchaseService service;
    
    public PurchaseService(String serviceType, Context context, String storeKey) {
        switch (serviceType) {
			case "amazon":
            	service = new Amazon(context, storeKey);
	            break;
            case "googleplay":
			default:
            	service = new GooglePlay(context, storeKey);
	            break;
		}
    }
    @Override
    public void setContext(Context context){
        service.setContext(context);
    }
    @Override
    public void setProductList(HashMap<String, Product> productList) {
        service.setProductList(productList);
    }

    @Override
    public void getProductList(LoadProductsHandler loadProductsHandler) {
        service.getProductList(loadProductsHandler);
    }
    @Override
    public void create(Activity activity, String productId, String depositId, PurchaseCreateHandler purchaseCreateHandler){
        service.create(activity, productId, depositId, purchaseCreateHandler);
    }
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        return service.onActivityResult(requestCode, resultCode, data);
    }
	@Override
	public void resumePendingList(PurchaseCreateHandler handler){
		service.resumePendingList(handler);
	}
	@Override
	public int countResumableItems(){
		return service.countResumableItems();
	}
	@Override
	public void onDestroy(){
		service.onDestroy();
	}
	@Override
	public void finishTransaction(Purchase _info){
		service.finishTransaction(_info);
	}

	public static int GetRequestCode(){
		return ++requestCode;
	}
	/**
	 * Stores reference_id under the key transactionId in the preferences file named by productId;
	 * commit writes before returning. getTranscationId reads the same file and key back and gives
	 * null if nothing was saved.
	 */
	public static void saveTransaction(Context context, String productId, String transactionId, String reference_id){
		SharedPreferences prefs = context.getSharedPreferences(productId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(transactionId, reference_id);
		editor.commit();
	}
	public static String getTranscationId(Context context, String productId, String transactionId){
		SharedPreferences prefs = context.getSharedPreferences(productId, Context.MODE_PRIVATE);
		return prefs.getString(transactionId, null);
	}

	/**
	 * Uses contains, so any value under the key counts as completed, not just true.
	 * saveTransaction writes to the same per-product file, so a transactionId key saved there also
	 * makes this return true.
	 */
	public static boolean isPurchaseCompleted(Context context, String productId, String purchaseToken){
		SharedPreferences prefs = context.getSharedPreferences(productId, Context.MODE_PRIVATE);
		return prefs.contains(purchaseToken);
	}
	public static void markPurchaseAsCompleted(Context context, String productId, String purchaseToken){
		SharedPreferences prefs = context.getSharedPreferences(productId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(purchaseToken, true);
		editor.commit();
	}
	/**
	 * Payment details live in a file named by prefName rather than by product; getPaymentDetail
	 * expects the value to be JSON text.
	 */
	public static void savePaymentDetail(Context context, String prefName, String key, String value){
		SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, value);
		editor.commit();
	}
	public static JSONObject getPaymentDetail(Context context, String prefName, String key){
		SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		String strJson = sharedPref.getString(key, null);
		JSONObject json = null;
		// Returns null both when the key is absent and when the stored text is not valid JSON,
		// because the JSONException is swallowed.
		if(strJson != null) {
			try {
				json = new JSONObject(strJson);
			} catch (JSONException e) {
			}
		}
		return json;
	}
	public static void removePaymentDetail(Context context, String prefName, String key){
		SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(key);
		editor.commit();
	}
	private SYError generatePlatFormConfigError() {
		return ApplicationError.platformConfigError("store", "store is invalid");
	}
}
