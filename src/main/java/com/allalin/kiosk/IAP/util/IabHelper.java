/*
 * Wraps the BillingService singleton in a small state machine. startSetup must succeed before
 * launchPurchaseFlow or queryInventoryAsync will run, and only one of those may be pending at a
 * time, tracked by mAsyncInProgress. Setup and inventory work run in Runnables posted to the
 * main-thread Handler and report through listeners. A purchase stays pending in mRequestCode,
 * mPurchaseListener and mPurchasingItemType until handleActivityResult reads the result Intent.
 * Both that path and queryPurchases check each purchase with verifyPurchase, and outcomes travel
 * as IabResult codes: the store's own, or the negative helper codes.
 */
package com.allalin.kiosk.IAP.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Inventory;
import com.allalin.kiosk.IAP.model.Purchase;
import com.android.vending.billing.BillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the app store's billing service (BillingService.getInstance()). Setup, inventory
 * queries and purchases are asynchronous; every listener is called on the main thread. A purchase
 * starts the store's purchase screen for a result, which the activity must pass on to
 * handleActivityResult. Purchases count only when their signature verifies with the public key.
 */
public class IabHelper {

    // The store's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own response codes
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    // Item types
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inv is non-null only when result is a success.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is null unless the purchase data parsed; it is also set when the signature fails, so
     * result must be checked first.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so posted work and its listener calls run on the main thread
     * whichever thread started them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only after setup found in-app billing supported; notReady refuses every operation until
     * then, and dispose clears it again.
     */
    private boolean mSetupDone = false;
    /**
     * Once set, a setup still queued does nothing and a finished inventory query skips its
     * listener; since mSetupDone is cleared as well, the helper cannot become ready again.
     */
    private boolean mDisposed = false;
    /**
     * Decided once during setup; when false, subscription purchases are refused and owned
     * subscriptions are not queried.
     */
    private boolean mSubscriptionsSupported = false;

    /**
     * One busy flag shared by purchases and inventory queries; mAsyncOperation names the holder
     * for notReady's message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    // The purchase waiting for handleActivityResult; mPurchasingItemType is null when none is
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Asks the store whether it supports billing; the listener gets the answer. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Posted rather than run directly, so the listener is never called before startSetup
        // returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) return;
                String packageName = mContext.getPackageName();
                BillingService store = BillingService.getInstance();
                // Only the in-app answer decides whether setup succeeds; subscription support is
                // probed afterwards and just recorded.
                int response = store.isBillingSupported(packageName, ITEM_TYPE_INAPP);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing support."));
                    return;
                }
                mSubscriptionsSupported = store.isBillingSupported(packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
        mPurchasingItemType = null;
    }

    public boolean asyncInProgress() {
        return mAsyncInProgress;
    }

    private void flagStartAsync(String operation) {
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /** Clears the busy flag; harmless when nothing is in progress. */
    public void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /** Null when the helper can start an operation, else why not. */
    private IabResult notReady(String operation) {
        if (!mSetupDone) {
            return new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (mAsyncInProgress) {
            // E.g. "Can't start queryInventory because launchPurchaseFlow is in progress."
            return new IabResult(IABHELPER_UNKNOWN_ERROR, "Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
        }
        return null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, "");
    }

    /**
     * Starts the store's purchase screen for sku; the outcome reaches the listener through
     * handleActivityResult. A purchase that cannot start reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result = notReady("launchPurchaseFlow");
        // Checked only when the helper is otherwise ready, so the setup and busy errors take
        // precedence.
        if (result == null && itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        }
        if (result == null) {
            // Runs on the caller's thread; the busy flag is set only once the store returns OK, so
            // a refused purchase leaves the helper free.
            Bundle buyIntentBundle = BillingService.getInstance().getBuyIntent(mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                flagStartAsync("launchPurchaseFlow");
                // handleActivityResult later matches the returning result on this request code and
                // uses the remembered listener and item type.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                Intent buyIntent = buyIntentBundle.getParcelable(BillingService.BUY_INTENT);
                act.startActivityForResult(buyIntent, requestCode);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        }
        TMLog.e(IabHelper.class, "In-app billing error: " + result);
        // Called directly before returning, not posted; e.g. store response 7 gives "Unable to buy
        // item (response: 7:Item Already Owned)".
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Reads the result of the store's purchase screen. False when the request code is not the one
     * of the pending purchase, true when the result was handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no purchase pending, are left to the caller's
        // other handling.
        if (mPurchasingItemType == null || requestCode != mRequestCode) return false;

        // The pending state is copied and cleared before the listener runs, so the listener can
        // start a new purchase or query without being refused as busy.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        String itemType = mPurchasingItemType;
        mPurchaseListener = null;
        mPurchasingItemType = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(BillingService.INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(BillingService.INAPP_DATA_SIGNATURE);
            // Success needs RESULT_OK from the activity and RESPONSE_CODE 0; a missing
            // RESPONSE_CODE counts as 0.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || dataSignature == null) {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
                } else {
                    try {
                        // Parsed before verification so the failure message can name the sku; the
                        // parsed purchase reaches the listener even with
                        // IABHELPER_VERIFICATION_FAILED.
                        purchase = new Purchase(itemType, purchaseData);
                        if (verifyPurchase(purchaseData, dataSignature)) {
                            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                        } else {
                            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                        }
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // The activity ended normally but the store reported a problem, e.g. 7 for an item
                // already owned; that store code is passed on unchanged.
                result = new IabResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancellation reported by the activity maps to the helper's -1005, not the
                // store's 1.
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Asks the store what is owned and, when querySkuDetails, the details (prices) of the in-app
     * items moreSkus. The listener gets the inventory, or null with the failure; a purchase whose
     * signature does not verify fails the query with IABHELPER_VERIFICATION_FAILED.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // The refusal is posted through deliver too, so in both outcomes the listener runs after
        // this method returns.
        IabResult notReady = notReady("queryInventory");
        if (notReady != null) {
            deliver(listener, notReady, null);
            return;
        }
        // Flagged before posting, so a second call made before the Runnable runs is refused.
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                // The queries run in order and stop at the first failure: owned in-app items,
                // details of moreSkus, then owned subscriptions when supported. E.g. if the
                // details answer 4, subscriptions are never queried and the listener gets code 4
                // with a null inventory.
                int response = queryPurchases(inv, ITEM_TYPE_INAPP);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                } else if (querySkuDetails && (response = querySkuDetails(inv, moreSkus)) != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Error refreshing inventory (querying prices of items).");
                } else if (mSubscriptionsSupported && (response = queryPurchases(inv, ITEM_TYPE_SUBS)) != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Error refreshing inventory (querying owned subscriptions).");
                }
                // Cleared before the listener runs, so the listener can start the next operation.
                flagEndAsync();
                if (!mDisposed) listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
            }
        });
    }

    private void deliver(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inv) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /** Adds the owned items of the type whose signature verifies. */
    private int queryPurchases(Inventory inv, String itemType) {
        // Returns the store's code on a store failure, and IABHELPER_BAD_RESPONSE when a list is
        // missing or a verified purchase is not valid JSON.
        Bundle owned = BillingService.getInstance().getPurchases(mContext.getPackageName(), itemType);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> dataList = owned.getStringArrayList(BillingService.INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = owned.getStringArrayList(BillingService.INAPP_DATA_SIGNATURE_LIST);
        if (dataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;

        boolean verificationFailed = false;
        for (int i = 0; i < dataList.size(); i++) {
            String purchaseData = dataList.get(i);
            // Data and signatures pair by index; data without a matching signature gets null and
            // fails verification.
            String signature = i < signatureList.size() ? signatureList.get(i) : null;
            if (verifyPurchase(purchaseData, signature)) {
                try {
                    inv.addPurchase(new Purchase(itemType, purchaseData));
                } catch (JSONException e) {
                    return IABHELPER_BAD_RESPONSE;
                }
            } else {
                TMLog.e(IabHelper.class, "Purchase signature verification FAILED. Not adding item: " + purchaseData);
                // The loop goes on, so the other purchases are still added, but the query then
                // reports IABHELPER_VERIFICATION_FAILED and the listener gets no inventory.
                verificationFailed = true;
            }
        }
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> skus) {
        // Nothing to look up counts as success without a store call.
        if (skus == null || skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        // Only in-app details are requested, never subscription details.
        Bundle answer = BillingService.getInstance().getSkuDetails(mContext.getPackageName(), ITEM_TYPE_INAPP, new ArrayList<String>(skus));
        int response = getResponseCode(answer);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> details = answer.getStringArrayList(BillingService.DETAILS_LIST);
        if (details == null) return IABHELPER_BAD_RESPONSE;
        try {
            for (String json : details) {
                inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
            }
        } catch (JSONException e) {
            // One unreadable entry fails the whole lookup; entries already added stay in inv,
            // which the caller discards on failure.
            return IABHELPER_BAD_RESPONSE;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** RESPONSE_CODE of a store answer; a missing code means OK, as with the store. */
    private static int getResponseCode(Bundle b) {
        // A null bundle or a missing code counts as OK, so the later checks for missing data
        // decide the outcome.
        Object o = b == null ? null : b.get(BillingService.RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // A Long is narrowed to int; any other type, such as a String, counts as a bad response.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /** True when signature is the Base64 SHA1withRSA signature of signedData by the public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // A missing or empty key or signature never verifies, so without a configured key no
        // purchase counts.
        if (signedData == null || signature == null || mSignatureBase64 == null
                || signature.isEmpty() || mSignatureBase64.isEmpty()) {
            return false;
        }
        try {
            // The key is decoded on every call; malformed Base64 or a key that is not RSA throws,
            // is caught below and gives false.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the purchase JSON, so the text must be
            // the store's byte for byte.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            TMLog.e(IabHelper.class, "Signature verification error", e);
            return false;
        }
    }

    /**
     * Used by IabResult to build its messages; a code not listed, such as 2, gives "2:Unknown".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "-1009:Subscriptions not available";
            default: return code + ":Unknown";
        }
    }
}
