/*
 * Imitates Amazon's App Tester for Robolectric tests, but it answers only when the test calls
 * answerAll(). That method takes the service starts recorded so far and sends each reply broadcast
 * straight away. The real App Tester answers on its own, without the test stepping in.
 */
package jp.cyriria.sdkcore.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Stand-in of Amazon's "App Tester" app, for tests only. It puts the app in the Amazon SDK's
 * sandbox mode, takes the requests that the SDK sends to App Tester with startService from
 * Robolectric's record, answers them from its own catalog and receipts, and replies with the
 * broadcast that the SDK's ResponseReceiver reads. Purchases fail (unpaid) unless the test has
 * called userPays().
 */
public class AppTester {
    private static final String PREFIX = "com.amazon.testclient.iap.";
    public static final String USER_ID = "tester";

    private final Application app;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private final List<JSONObject> receipts = new ArrayList<>();
    /** Receipt ids that notifyFulfillment reported as fulfilled. */
    public final List<String> fulfilled = new ArrayList<>();
    private boolean paid;

    public AppTester(Application app) {
        this.app = app;
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug");
    }

    public void addProduct(String sku, String itemType, String currency, String price, String title) throws JSONException {
        catalog.put(sku, new JSONObject().put("itemType", itemType).put("title", title).put("description", title)
            .put("smallIconUrl", "").put("priceJson", new JSONObject().put("currency", currency).put("value", price)));
    }

    /** The user pays for the purchases that follow. */
    public void userPays() {
        paid = true;
    }

    /** Answers every request the SDK has sent, and the ones its replies lead to. */
    public void answerAll() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
            String action = request.getAction();
            String name = action.substring(PREFIX.length());
            JSONObject input = new JSONObject(request.getStringExtra(name.equals("appUserId") ? "userInput" : name + "Input"));
            JSONObject output = new JSONObject().put("requestId", input.getString("requestId"))
                .put("status", "SUCCESSFUL").put("userId", USER_ID).put("marketplace", "US");
            Intent reply = new Intent("com.amazon.inapp.purchasing.NOTIFY")
                .setComponent(new ComponentName(app, "com.amazon.device.iap.ResponseReceiver"))
                .putExtra("responseType", action);
            switch (name) {
                case "appUserId":
                    reply.putExtra("userOutput", output.toString()).putExtra("userInput", input.toString());
                    break;
                case "itemData":
                    JSONArray skus = input.getJSONArray("skus");
                    JSONObject items = new JSONObject();
                    JSONArray unavailable = new JSONArray();
                    for (int i = 0; i < skus.length(); i++) {
                        if (catalog.containsKey(skus.getString(i)))
                            items.put(skus.getString(i), catalog.get(skus.getString(i)));
                        else
                            unavailable.put(skus.getString(i));
                    }
                    reply.putExtra("itemDataOutput", output.put("items", items).put("unavailableSkus", unavailable).toString());
                    break;
                case "purchase":
                    reply.putExtra("purchaseOutput", purchase(input.getString("sku"), output).toString());
                    break;
                case "purchaseUpdates":
                    int offset = input.optString("offset").isEmpty() ? 0 : Integer.parseInt(input.getString("offset"));
                    JSONArray pending = new JSONArray();
                    for (JSONObject receipt : receipts.subList(offset, receipts.size())) {
                        if (!("CONSUMABLE".equals(receipt.getString("itemType")) && fulfilled.contains(receipt.getString("receiptId"))))
                            pending.put(receipt);
                    }
                    reply.putExtra("purchaseUpdatesOutput", output.put("isMore", false).put("receipts", pending)
                        .put("offset", String.valueOf(receipts.size())).toString());
                    break;
                case "purchaseFulfilled":
                    if ("FULFILLED".equals(input.getString("fulfillmentResult")))
                        fulfilled.add(input.getString("receiptId"));
                    continue;
            }
            app.sendBroadcast(reply);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private JSONObject purchase(String sku, JSONObject output) throws JSONException {
        JSONObject item = catalog.get(sku);
        String status = "SUCCESSFUL";
        if (item == null) {
            status = "INVALID_SKU";
        } else if (!paid) {
            status = "FAILED";
        } else {
            for (JSONObject receipt : receipts) {
                if (receipt.getString("sku").equals(sku) && "ENTITLED".equals(item.getString("itemType")))
                    status = "ALREADY_PURCHASED";
            }
        }
        if (status.equals("SUCCESSFUL")) {
            JSONObject receipt = new JSONObject().put("receiptId", "receipt-" + (receipts.size() + 1)).put("sku", sku)
                .put("itemType", item.getString("itemType"))
                .put("purchaseDate", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));
            receipts.add(receipt);
            output.put("receipt", receipt);
        }
        return output.put("purchaseStatus", status);
    }
}
