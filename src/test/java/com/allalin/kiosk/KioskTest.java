/*
 * Tests of the kiosk activity against a catalogue server, started as a separate Java process on a
 * temporary folder, and a billing service whose static instance each test sets. setUp writes a
 * free issue, a paid one and a monthly subscription into that folder. startKiosk gives the kiosk
 * the server's URL and the test key pair's public half, then reads the list rows as text. buy taps
 * a row, runs the purchase activity it starts and hands its result back to the kiosk. PaidStore
 * approves every purchase with data signed by the test's private key, or with signatures that do
 * not match once it is set to forge them.
 */
package com.allalin.kiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.allalin.androidreader.ReaderTestSupport.images;
import static com.allalin.androidreader.ReaderTestSupport.resetReader;
import static com.allalin.androidreader.ReaderTestSupport.settle;
import static com.allalin.androidreader.ReaderTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The kiosk against the catalogue server stand-in and the store stand-in (unpaid, or paid from here). */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * The folder the server serves; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder issues = new TemporaryFolder();
    /**
     * The running server, killed in tearDown.
     */
    private Process server;
    private ActivityController<Kiosk> kiosk;
    /**
     * One RSA pair for the class. The kiosk gets the public half, and PaidStore signs with the
     * private half.
     */
    private static final KeyPair KEYS = keys();
    /**
     * Formatted like the price in a row's text, with the default locale's currency.
     */
    private final String price = NumberFormat.getCurrencyInstance().format(BillingService.AMOUNT);

    @Before
    public void setUp() throws IOException {
        resetReader();
        // A fresh billing instance, so a PaidStore from an earlier test does not carry over.
        BillingService.setInstance(new BillingService());
        // "spring" is free; "summer" has no free flag, so it is sold. The catalogue adds the
        // "monthly" subscription.
        write(issues.getRoot(), "spring/issue.properties", "title=Spring\nfree=true\n");
        write(issues.getRoot(), "summer/issue.properties", "title=Summer\n");
        write(issues.getRoot(), "catalog.properties", "subscriptions=monthly\nsubscription.monthly.title=Monthly\n");
    }

    @After
    public void tearDown() {
        // The activity is taken through its lifecycle before the server it talks to is killed.
        if (kiosk != null) kiosk.pause().stop().destroy();
        if (server != null) server.destroy();
        // Statics are restored for the next test.
        BillingService.setInstance(new BillingService());
        ReaderApplication.properties = null;
    }

    @Test
    public void listsTheCatalogueOpensAFreeIssueAndAnUnpaidPurchaseStaysUnpaid() throws Exception {
        startKiosk(startServer());
        assertEquals(Arrays.asList("Spring - Free", "Summer - " + price + " - Not purchased", "Monthly - Subscription"), rows());

        // the free issue is not on the device yet, then it is, and opens in the reader as a kiosk issue
        tap("Spring - Free");
        assertEquals("This issue is not on this device", ShadowToast.getTextOfLatestToast());
        // The kiosk reads an issue from this folder, named after the package and the issue.
        File publication = new File(Environment.getExternalStorageDirectory(), "twixl_magazines/" + kiosk.get().getPackageName() + "/spring/publication");
        write(publication, "publication.xml", "<publication name=\"Spring\" orientation=\"portrait\"><article name=\"a\" title=\"A\"><portrait>"
                + "<page full=\"p1.png\" thumb=\"p1t.png\"/></portrait></article></publication>");
        images(publication, "p1.png", "p1t.png");
        tap("Spring - Free");
        // Once the files exist, the tap starts the reader with appType "kiosk" and appPath
        // "spring".
        Intent reader = shadowOf(kiosk.get()).getNextStartedActivity();
        assertEquals(TwixlReaderAndroidActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("kiosk", reader.getStringExtra("appType"));
        assertEquals("spring", reader.getStringExtra("appPath"));
        // The reader is run from that intent to show it finds and parses the issue.
        Robolectric.buildActivity(TwixlReaderAndroidActivity.class, reader).setup();
        settle();
        assertEquals("a", TwixlReaderAndroidActivity.articles.get(0).getName());

        // the stand-in store does not take money: neither purchase reaches the kiosk, nothing is sent to the server
        buy("Summer - " + price + " - Not purchased");
        buy("Monthly - Subscription");
        assertEquals(Arrays.asList("Spring - Free", "Summer - " + price + " - Not purchased", "Monthly - Subscription"), rows());
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Subscribed"));
        // No receipt reached the server, since no receipts.log appears in its folder.
        assertFalse(new File(issues.getRoot(), "receipts.log").exists());
    }

    @Test
    public void aPaidPurchaseIsDeliveredAndASubscriptionReceiptReachesTheServer() throws Exception {
        // Installed before the kiosk starts, so the inventory and purchases go through it.
        PaidStore store = new PaidStore();
        BillingService.setInstance(store);
        startKiosk(startServer());
        buy("Summer - " + price + " - Not purchased");
        // After a paid purchase, the Summer row reads "Purchased" instead of the price.
        assertEquals(Arrays.asList("Spring - Free", "Summer - Purchased", "Monthly - Subscription"), rows());

        buy("Monthly - Subscription");
        assertEquals("Subscribed to Monthly", ShadowToast.getTextOfLatestToast());
        File receipts = new File(issues.getRoot(), "receipts.log");
        // The server writes the receipt on its own; this waits at most 50 × 100 ms = 5 s for the
        // file.
        for (int i = 0; i < 50 && !receipts.exists(); i++) Thread.sleep(100);
        String receipt = FileUtils.readFileToString(receipts, StandardCharsets.UTF_8);
        // The receipt carries the subscription id and the token PaidStore built for "monthly".
        assertTrue(receipt, receipt.contains("\"subscription\":\"monthly\"") && receipt.contains("token-monthly"));

        // a purchase whose signature does not verify fails the query (-1003): the server's products stay, without subscriptions
        store.forged = true;
        // Queries the store again with forged signatures.
        IAPManager.getInventory(kiosk.get());
        settle();
        // The Monthly row is gone and the kiosk records itself as not connected.
        assertEquals(Arrays.asList("Spring - Free", "Summer - Purchased"), rows());
        assertFalse(IAPManager.connected);
    }

    @Test
    public void withTheServerDownTheKioskShowsTheConnectionError() throws Exception {
        // Starts the server and then stops it, so the URL points at a port where nothing answers.
        String url = startServer();
        server.destroy();
        // Waits for the process to end, so the kiosk cannot reach it by chance.
        server.waitFor();
        startKiosk(url);
        assertEquals("There was an error connecting to the server. Error : Could not connect to the server (2)", ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void onlyPaidProductsAreAskedOfTheStore() {
        // A LinkedHashMap keeps a, b, c in insertion order, so the list's order can be asserted.
        Map<String, Product> products = new LinkedHashMap<>();
        for (String id : new String[]{"a", "b", "c"}) products.put(id, new Product(id));
        products.get("b").setFree(true);
        List<String> skus = KioskUtil.skusFromProducts(products);
        // "b" is free, so it is left out of the list asked of the store.
        assertEquals(Arrays.asList("a", "c"), skus);
        products.remove("a");
        // Removing "a" from the map afterwards leaves the returned list as it was.
        assertEquals(Arrays.asList("a", "c"), skus);
    }

    /** Starts the catalogue server stand-in on the issues folder; its output is drained until it ends. */
    private String startServer() throws IOException {
        // Runs the server's single source file with this JVM's java launcher, passing "0" and the
        // folder. Errors are merged into the output so they show up in the same stream.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/catalog-server/CatalogServer.java", "0",
                issues.getRoot().getPath()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // The server's first output line must be its URL; readLine blocks until that line is
        // printed.
        String url = out.readLine();
        // Keeps reading the rest of the output, so the process does not stall on a full pipe. As a
        // daemon, the thread does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) ;
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        // A startup error would be printed instead of the URL; it fails here and appears as the
        // message.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        return url;
    }

    private void startKiosk(String url) {
        // A fresh map holding only the catalogue URL and the public key, Base64-encoded in its
        // standard X.509 form.
        ReaderApplication.properties = new HashMap<>();
        ReaderApplication.properties.put("kioskCatalogUrl", url);
        ReaderApplication.properties.put("publicKey", Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()));
        // Settling after setup lets the catalogue fetch and the store query finish before rows are
        // read.
        kiosk = Robolectric.buildActivity(Kiosk.class).setup();
        settle();
    }

    private ListView list() {
        // The list is the first child of the activity's content view.
        return (ListView) ((ViewGroup) kiosk.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // A row's text is its adapter item's string form.
        for (int i = 0; i < list().getAdapter().getCount(); i++) rows.add(String.valueOf(list().getAdapter().getItem(i)));
        return rows;
    }

    private void tap(String row) {
        // Rows are found by their text; a missing row fails with the current rows in the message.
        int position = rows().indexOf(row);
        assertTrue(row + " in " + rows(), position >= 0);
        // Clicks with a freshly built view for the row, using the position as its id.
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
        settle();
    }

    /** Taps the row; the store's purchase screen runs and its result goes back to the kiosk. */
    private void buy(String row) {
        tap(row);
        // A purchase must have been started for a result; null means the tap did not start one.
        ShadowActivity.IntentForResult request = shadowOf(kiosk.get()).getNextStartedActivityForResult();
        assertNotNull(request);
        // The purchase screen must finish during setup, leaving its result code and intent to
        // read.
        Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, request.intent).setup().get();
        assertTrue(purchase.isFinishing());
        // The kiosk receives that result as if the purchase screen had returned it.
        shadowOf(kiosk.get()).receiveResult(request.intent, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        settle();
    }

    /**
     * The checked exceptions of key generation are wrapped, so the key can be built in a static
     * field initializer.
     */
    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The store made paid by the test: every purchase goes through, signed with the test's key. */
    static class PaidStore extends BillingService {
        /**
         * Purchase data of in-app items bought, returned by later queries. Subscriptions are not
         * recorded here.
         */
        final List<String> owned = new ArrayList<>();
        /**
         * When set, later queries return signatures that do not match their data.
         */
        boolean forged;

        @Override
        public Bundle purchase(String packageName, String sku, String itemType, String developerPayload) {
            // The token is "token-" plus the sku; for example, "monthly" gives "token-monthly".
            String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
            if (itemType.equals("inapp")) owned.add(data);
            Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, RESULT_OK);
            answer.putString(INAPP_PURCHASE_DATA, data);
            answer.putString(INAPP_DATA_SIGNATURE, sign(data));
            return answer;
        }

        @Override
        public Bundle getPurchases(String packageName, String itemType) {
            // Starts from the base answer and adds to the lists it holds.
            Bundle answer = super.getPurchases(packageName, itemType);
            // Only "inapp" queries get the owned items; other item types get nothing added.
            for (String data : itemType.equals("inapp") ? owned : new ArrayList<String>()) {
                answer.getStringArrayList(INAPP_PURCHASE_ITEM_LIST).add(data);
                answer.getStringArrayList(INAPP_PURCHASE_DATA_LIST).add(data);
                // Forging signs the data with a trailing space, so the signature does not match
                // the data that is sent.
                answer.getStringArrayList(INAPP_DATA_SIGNATURE_LIST).add(sign(forged ? data + " " : data));
            }
            return answer;
        }

        private static String sign(String data) {
            try {
                // Signs with SHA1withRSA under the private key and returns the signature
                // Base64-encoded.
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(KEYS.getPrivate());
                signature.update(data.getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(signature.sign());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
