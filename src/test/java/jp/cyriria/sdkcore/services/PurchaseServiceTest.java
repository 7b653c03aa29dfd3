/*
 * Tests the static PurchaseService helpers with the application context: the request-code counter,
 * per-SKU transaction and completed-purchase records, and payment details stored as text and read
 * back as JSON objects.
 */
package jp.cyriria.sdkcore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requestCodesGoUpFromTwo() {
        int first = PurchaseService.GetRequestCode();
        // The counter is static and other calls may already have advanced it, so only the lower
        // bound and the step of one are checked.
        assertTrue(first >= 2);
        assertEquals(first + 1, PurchaseService.GetRequestCode());
    }

    @Test
    public void transactionsAndCompletedPurchasesRoundTrip() {
        // A record that was never saved reads as null.
        assertNull(PurchaseService.getTranscationId(app, "gem100", "t1"));
        PurchaseService.saveTransaction(app, "gem100", "t1", "ref-1");
        assertEquals("ref-1", PurchaseService.getTranscationId(app, "gem100", "t1"));

        assertFalse(PurchaseService.isPurchaseCompleted(app, "gem100", "token-1"));
        PurchaseService.markPurchaseAsCompleted(app, "gem100", "token-1");
        assertTrue(PurchaseService.isPurchaseCompleted(app, "gem100", "token-1"));
    }

    @Test
    public void paymentDetailsRoundTripAsJsonObjects() {
        PurchaseService.savePaymentDetail(app, "payments", "p1", "{\"amount\":120}");
        assertEquals(120, PurchaseService.getPaymentDetail(app, "payments", "p1").optInt("amount"));
        PurchaseService.removePaymentDetail(app, "payments", "p1");
        assertNull(PurchaseService.getPaymentDetail(app, "payments", "p1"));

        // Text that is not JSON reads back as null rather than throwing.
        PurchaseService.savePaymentDetail(app, "payments", "p2", "not json");
        assertNull(PurchaseService.getPaymentDetail(app, "payments", "p2"));
    }
}
