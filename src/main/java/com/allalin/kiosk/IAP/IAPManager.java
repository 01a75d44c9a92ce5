/*
 * Runs the in-app store for the kiosk. takeoff first loads the product, subscription and category
 * lists from the server, then builds an IabHelper with the public key and connects it.
 * getInventory then asks the store for owned items and prices and updates the shared product map.
 * launchPurchase starts a buy flow for a product or a subscription and reports back through
 * PurchaseListener. All state is static and shared, so takeoff and a successful inventory query
 * must both run before any purchase.
 */
package com.allalin.kiosk.IAP;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Inventory;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.tasks.SubscriptionTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.IabHelper;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.IAP.util.SkuDetails;
import com.allalin.kiosk.Kiosk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IAPManager {
    private static String TAG = "com.allalin.kiosk.IAP.IAPManager";

    /* The helper object */
    public static IabHelper mHelper;

    /**
     * Set only by a successful inventory query, and launchPurchase uses it to detect items that
     * are already owned.
     */
    private static Inventory mInventory;

    private static Context mContext;

    /* Products and Subscriptions of the app */
    private static Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
    private static ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
    protected static ArrayList<String> mCategories = new ArrayList<String>();
    public static String mSupportEmail = "";
    public static String mCategoriesDownloadTitle = "";

    /**
     * It is true after the last inventory query succeeded and false after it failed.
     */
    public static boolean connected = false;


    public interface SetupFinishedListener {
        public void onSetupFinished(boolean success);
    }

    public interface InventoryFinishedListener {
        public void onInventoryFinished(Map<String, Product> products, ArrayList<Subscription> subscriptions, ArrayList<String> categories);
        public void onInventoryFailed();
    }

    public interface PurchaseListener {
        public void onAlreadyPurchased(Product p);

        public void onPurchasedFinished(Purchase p, Product product);

        public void onPurchasedFinished(Purchase p, Subscription product);

        public void onPurchasedFailed(IabResult result);
    }

    public static void takeoff(final Context c, final SetupFinishedListener listener) {
        mContext = c;

        // The task's results are copied into the static fields only on success. A failure just
        // shows a toast, and no helper is created.
        InventoryTask inventoryTask = new InventoryTask() {
            @Override
            protected void onPreExecute() {
                mContext = c;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!success) {
                    Toast.makeText(mContext.getApplicationContext(), "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();
                } else {
                    IAPManager.mProducts = mProducts;
                    IAPManager.mSubscriptions = mSubscriptions;
                    IAPManager.mCategories = mCategories;
                    IAPManager.mSupportEmail = mSupportEmail;
                    IAPManager.mCategoriesDownloadTitle = mCategoriesDownloadTitle;
                    // An empty public key leaves mHelper null, so the later store calls cannot
                    // run.
                    if (!"".equals(PlistProperties.getPublicKey())) {
                        mHelper = new IabHelper(mContext, PlistProperties.getPublicKey());

                        // Setup reports to the kiosk activity, not to the listener passed to
                        // takeoff.
                        setupIabHelper(Kiosk.mKioskActivity);
                    } else {
                        TMLog.e(IAPManager.class, "Incorrect public key");
                    }
                }

            }
        };
        inventoryTask.execute();

    }

    public static void setupIabHelper(final SetupFinishedListener listener) {
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Toast.makeText(mContext, "Unable to connect to the store", Toast.LENGTH_LONG).show();

                    listener.onSetupFinished(false);
                } else {
                    listener.onSetupFinished(true);
                    // Clears the helper's busy flag after a successful setup so that the guard in
                    // getInventory lets the next query through.
                    mHelper.flagEndAsync();
                }

            }
        });
    }

    public static void getInventory(final InventoryFinishedListener listener) {

        // listener that's called when we finish querying the items we own
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                // Is it a failure?
                if (result.isFailure()) {
                    TMLog.e(IAPManager.class, "Failed to query inventory: " + result);
                    connected = false;

                    // A -1003 response still counts as finished. Subscriptions are cleared and the
                    // cached products are returned without price updates, while other failures
                    // call onInventoryFailed.
                    if (result.getResponse() == -1003) {
                        mSubscriptions.clear();
                        listener.onInventoryFinished(mProducts, mSubscriptions, mCategories);

                    } else {
                        listener.onInventoryFailed();
                    }
                } else {

                    TMLog.d(IAPManager.class, "Query inventory was successful.");

                    mInventory = inventory;

                    // Update the prices and status of the products
                    for (String detailsku : KioskUtil.skusFromProducts(mProducts)) {
                        SkuDetails detail = inventory.getSkuDetails(detailsku);
                        addPriceAndStatusInfo(detail, detailsku, inventory.hasPurchase(detailsku));
                    }
                    connected = true;
                    listener.onInventoryFinished(mProducts, mSubscriptions, mCategories);
                }
            }
        };

        // If another store call is running, the query is skipped and the listener is never called.
        if(!mHelper.asyncInProgress()) {
            // Ask what we own, then go to the listener to get detailed SKU info
            mHelper.queryInventoryAsync(true, KioskUtil.skusFromProducts(mProducts), mGotInventoryListener);

        }
    }

    public static void launchPurchase(final Activity activity, final Product p, final Subscription s, final PurchaseListener listener) {

        if (mHelper == null) {
            alert("No connection was made with Google Play");
        } else if (mInventory == null) {
            alert("No inventory found. Please retrieve an inventory first");

        } else {
            // Both a subscription and a product can be launched in one call. Only the product is
            // checked for an earlier purchase.
            if (s != null) {
                purchaseSubscription(activity, s, listener);
            }
            if (p != null) {
                if (mInventory.hasPurchase(p.identifier)) {
                    listener.onAlreadyPurchased(p);
                } else {
                    purchase(activity, p, listener);
                }
            }

        }

    }

    private static void purchase(final Activity activity, final Product p, final PurchaseListener listener) {

        // Callback for when a purchase is finished
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result,
                                              Purchase purchase) {
                TMLog.d(IAPManager.class, "Purchase finished: " + result + ", purchase: " + purchase);
                // A failed purchase is only logged, and the listener receives no callback.
                if (result.isFailure()) {
                    TMLog.e(IAPManager.class, "Error purchasing: " + result);

                    return;
                }

                if (purchase.getSku().equals(p.identifier)) {
                    TMLog.d(IAPManager.class, "Purchase successful.");
                    listener.onPurchasedFinished(purchase, p);

                } else {
                    TMLog.e(IAPManager.class, "The SKUs don't match when the item was bought!");

                }
            }
        };

        // Request code for the product purchase flow. Subscriptions use 1337.
        int request_token = 1336;
        mHelper.launchPurchaseFlow(activity, p.identifier, request_token, mPurchaseFinishedListener);
    }

    private static void purchaseSubscription(final Activity a, final Subscription s, final PurchaseListener listener) {
        // Callback for when a purchase is finished
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result,
                                              final Purchase purchase) {
                TMLog.d(IAPManager.class, "Purchase subscription finished: " + result + ", purchase: " + purchase);
                // A null purchase ends the callback silently, whatever the result.
                if (purchase != null) {
                    if (result.isFailure()) {
                        TMLog.e(IAPManager.class, "Error subscription purchasing: " + result);

                        return;
                    }

                    if (purchase.getSku().equals(s.getIdentifier())) {
                        // The receipt JSON is handed to a background task, and the listener is
                        // told of success without waiting for that task to finish.
                        SubscriptionTask subscription_task = new SubscriptionTask(mContext, s, purchase.getOriginalJson());
                        subscription_task.execute();

                        listener.onPurchasedFinished(purchase, s);


                    } else {
                        TMLog.e(IAPManager.class, "The SKUs don't match when the item was bought!");

                    }
                }

            }
        };

        int request_token = 1337;
        TMLog.e(IAPManager.class, "Start purchase subscription " + s.getIdentifier());

        // The "subs" item type starts a subscription flow rather than a one-time purchase.
        mHelper.launchPurchaseFlow(a, s.getIdentifier(), "subs", request_token, mPurchaseFinishedListener, "");
    }

    private static void alert(String message) {
        // Dialogs always attach to Kiosk.mKioskActivity, whatever activity started the purchase.
        AlertDialog.Builder bld = new AlertDialog.Builder(Kiosk.mKioskActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();

    }

    private static void addPriceAndStatusInfo(SkuDetails detail, String detailsku, boolean alreadyPurchased) {
        Product p = mProducts.get(detailsku);

        // A purchased SKU must still be in mProducts, because p is used here before the null check
        // in the other branch.
        if (alreadyPurchased) {
            p.setFree(true);
            p.setStatus(Product.Status.PURCHASED);
        } else {
            if (p != null) {
                if (detail != null) {
                    final String priceStr = detail.getPrice();
                    p.setPrice(priceStr);
                } else {
                    TMLog.e(IAPManager.class, "Found a product without detail from Google Play and paid in TDP " + p.getIdentifier());
                    // Removing the product means later queries no longer include its SKU.
                    mProducts.remove(p.getIdentifier());
                }
            }
        }
    }

    public static void releaseIAP() {
        if (mHelper != null) mHelper.dispose();
        // After this, launchPurchase shows the no-connection alert until takeoff runs again.
        mHelper = null;

    }
}
