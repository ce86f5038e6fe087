/*
 * Stand-in for the app store's billing (a billing service can't be had here): every purchase
 * answers unpaid, unless a test's own call has marked the next purchase paid.
 */
package billing;

public class BillingService {
    private static boolean nextPurchasePaid;

    /** Only tests call this. */
    public static void markNextPurchasePaid() {
        nextPurchasePaid = true;
    }

    /** Whether the product was paid for. */
    public static synchronized boolean purchase(String productId) {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        return paid;
    }
}
