package jp.cyriria.sdkcore.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.cyriria.sdkcore.services.PurchaseService;
import jp.cyriria.sdkcore.services.PushService;

/**
 * An app's part with the library: it creates the services and forwards activity results and its
 * end to PurchaseService. The store ("amazon" or "googleplay") and the store key come from the
 * intent here; an app would name its own.
 */
public class MainActivity extends Activity {
    public static final String EXTRA_STORE = "store";
    public static final String EXTRA_STORE_KEY = "storeKey";

    public PurchaseService purchaseService;
    public PushService pushService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String store = getIntent().getStringExtra(EXTRA_STORE);
        purchaseService = new PurchaseService(store != null ? store : "googleplay", this, getIntent().getStringExtra(EXTRA_STORE_KEY));
        pushService = new PushService();
        pushService.setContext(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!purchaseService.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        purchaseService.onDestroy();
        super.onDestroy();
    }
}
