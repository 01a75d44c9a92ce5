package com.allalin.kiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.IabResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * The kiosk: lists the catalogue's issues and subscriptions with their store price and status. A
 * tap on a paid issue or a subscription buys it; a tap on a free or purchased issue opens it in the
 * reader when it is on the device (KioskLocation.getKioskRootFolder()/identifier/publication/).
 */
public class Kiosk extends Activity implements IAPManager.SetupFinishedListener,
        IAPManager.InventoryFinishedListener, IAPManager.PurchaseListener, AdapterView.OnItemClickListener {

    public static Kiosk mKioskActivity;

    /** The Product or Subscription of each row. */
    private final ArrayList<Object> mItems = new ArrayList<Object>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // IAPManager and KioskLocation use these, so they are set before anything else.
        Kiosk.mKioskActivity = this;
        KioskLocation.kioskActivity = this;
        super.onCreate(savedInstanceState);

        if (ReaderApplication.properties == null) {
            Util.readPlist(this);
        }

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        setContentView(list);

        IAPManager.takeoff(this, this);
    }

    @Override
    public void onSetupFinished(boolean success) {
        if (success) {
            IAPManager.getInventory(this);
        }
    }

    @Override
    public void onInventoryFinished(Map<String, Product> products, ArrayList<Subscription> subscriptions, ArrayList<String> categories) {
        mItems.clear();
        mAdapter.clear();
        for (Product p : products.values()) {
            mItems.add(p);
            mAdapter.add(label(p));
        }
        for (Subscription s : subscriptions) {
            mItems.add(s);
            mAdapter.add(label(s));
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onInventoryFailed() {
        Toast.makeText(this, "Unable to get the products from the store", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = mItems.get(position);
        if (item instanceof Subscription) {
            IAPManager.launchPurchase(this, null, (Subscription) item, this);
        } else {
            Product p = (Product) item;
            if (p.isFree() || p.getStatus() == Product.Status.PURCHASED) {
                openIssue(p);
            } else {
                IAPManager.launchPurchase(this, p, null, this);
            }
        }
    }

    /** Opens the issue in the reader when it is on the device. */
    private void openIssue(Product p) {
        // The kiosk root is resolved against the current sub path, so it is cleared first.
        FileLocator.reset();
        File publication = new File(KioskLocation.getKioskRootFolder(), p.getIdentifier() + "/publication/");
        if (!publication.isDirectory()) {
            Toast.makeText(this, "This issue is not on this device", Toast.LENGTH_LONG).show();
            return;
        }
        Intent reader = new Intent(this, TwixlReaderAndroidActivity.class);
        reader.putExtra("appType", "kiosk");
        reader.putExtra("appPath", p.getIdentifier());
        startActivity(reader);
    }

    @Override
    public void onAlreadyPurchased(Product p) {
        openIssue(p);
    }

    @Override
    public void onPurchasedFinished(Purchase p, Product product) {
        // The new inventory marks the product purchased.
        IAPManager.getInventory(this);
    }

    @Override
    public void onPurchasedFinished(Purchase p, Subscription product) {
        Toast.makeText(this, "Subscribed to " + shownName(product.getTitle(), product.getIdentifier()), Toast.LENGTH_LONG).show();
        IAPManager.getInventory(this);
    }

    @Override
    public void onPurchasedFailed(IabResult result) {
        Toast.makeText(this, "The purchase failed: " + result, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store's purchase screen answers here; the helper completes the purchase.
        if (IAPManager.mHelper == null || !IAPManager.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        IAPManager.releaseIAP();
        super.onDestroy();
    }

    private static String label(Product p) {
        String state;
        if (p.getStatus() == Product.Status.PURCHASED) {
            state = "Purchased";
        } else if (p.isFree()) {
            state = "Free";
        } else {
            state = (p.getPrice() == null ? "" : p.getPrice() + " - ") + "Not purchased";
        }
        return shownName(p.getTitle(), p.getIdentifier()) + " - " + state;
    }

    private static String label(Subscription s) {
        return shownName(s.getTitle(), s.getIdentifier()) + " - Subscription";
    }

    /** The title, or the identifier when the catalogue gives no title. */
    private static String shownName(String title, String identifier) {
        return title.equals("") ? identifier : title;
    }
}
