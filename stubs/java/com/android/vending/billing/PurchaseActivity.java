// Stand-in for the app store's purchase screen, which is not part of this build. It shows nothing:
// it asks BillingService.getInstance() for the outcome of the purchase and returns it as its
// activity result (RESULT_OK when the store answered RESULT_OK, RESULT_CANCELED otherwise; the
// answer's extras go along), as the store's screen does.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Bundle answer = BillingService.getInstance().purchase(getPackageName(),
                request.getStringExtra(BillingService.EXTRA_SKU),
                request.getStringExtra(BillingService.EXTRA_ITEM_TYPE),
                request.getStringExtra(BillingService.EXTRA_DEVELOPER_PAYLOAD));
        boolean bought = answer.getInt(BillingService.RESPONSE_CODE) == BillingService.RESULT_OK;
        setResult(bought ? RESULT_OK : RESULT_CANCELED, new Intent().putExtras(answer));
        finish();
    }
}
