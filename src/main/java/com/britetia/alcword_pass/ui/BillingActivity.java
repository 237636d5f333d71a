/*
 * Screen that lists in-app products that can still be bought and starts a Google Play purchase
 * when a button is tapped. A BillingProcessor is created in onCreate, and its callbacks drive the
 * rest of the screen. When billing is initialized, a purchase completes or history is restored,
 * updateTextViews rebuilds the product list. onResume rebuilds the list as well. Purchase clicks
 * are refused until onBillingInitialized has set readyToPurchase.
 */
package com.britetia.alcword_pass.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.britetia.alcword_pass.BuildConfig;
import com.britetia.alcword_pass.R;

import java.util.ArrayList;
import java.util.List;

public class BillingActivity extends AppCompatActivity implements View.OnClickListener {
    // Google merchant id (as stated in public profile of your Payments Merchant Center); not set
    private static final String MERCHANT_ID = null;
    /**
     * Created in onCreate, so it is already set when onResume, onClick or onActivityResult use it;
     * released in onDestroy.
     */
    private BillingProcessor bp;
    private boolean readyToPurchase = false;
    private static List<String> productList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        setTitle("機能追加");

        // The alert does not stop setup: the processor below is still created, and tapping the
        // alert's button finishes the activity.
        if(!BillingProcessor.isIabServiceAvailable(this)) {
            showAlert("購入手続きを進めることができません。Playストアをアップグレードしてください。");
        }
        bp = new BillingProcessor(this, getString(R.string.licensekey), MERCHANT_ID, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull String skuid, @Nullable TransactionDetails transactionDetails) {
                showAlert("購入を完了しました。");
                // Same call as in onPurchaseHistoryRestored, so a SKU gets flagged whether it was
                // bought here or restored.
                App.Companion.setUserDefaultBoolean(true, skuid);
                updateTextViews();
            }
            @Override
            public void onBillingError(int resultCode, @Nullable Throwable error) {
                showAlert("購入に失敗しました。もし、Google Playの決済が正常に終了しましたら、アプリを再起動してください。");
            }
            @Override
            public void onBillingInitialized() {
                readyToPurchase = true;
                updateTextViews();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Flags each SKU the processor reports as owned, then redraws so those products
                // drop out of the list.
                for(String sku : bp.listOwnedProducts())
                    App.Companion.setUserDefaultBoolean(true, sku);
                updateTextViews();
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        updateTextViews();
    }

    @Override
    public void onDestroy() {
        if (bp != null)
            bp.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase-flow results are consumed by the processor; any other result goes to the
        // default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the buy section from scratch on each call, so views from an earlier call never pile
     * up.
     */
    private void updateTextViews() {
        LinearLayout buySection = (LinearLayout) findViewById(R.id.linearLayout_billing_list);
        buySection.removeAllViews();
        // The order of this list matters: the last index is the one the checks below treat
        // specially.
        productList = new ArrayList<>();
        productList.add(getString(R.string.iap1));
        productList.add(getString(R.string.iap2));
        if(BuildConfig.FLAVOR.startsWith("kikutan_all"))
            productList.add(getString(R.string.iap4));
        productList.add(getString(R.string.iap3));
        for(int i = 0; i < productList.size(); i++){
            // The condition below is (last index and an earlier product owned) or (last product
            // owned), and it returns rather than skipping. Example without the kikutan_all prefix:
            // iap1 is owned and iap2 is not. At i=1 the check is false, so iap2 is shown. At i=2
            // the check is true, so the method returns and iap3 gets no row.
            if(bp.isPurchased(productList.get(i))) continue;
            if(BuildConfig.FLAVOR.startsWith("kikutan_all")) {
                if(i == 3 && (bp.isPurchased(productList.get(0)) || bp.isPurchased(productList.get(1)) || bp.isPurchased(productList.get(2)))
                        || bp.isPurchased(productList.get(3)))
                    return;
            }else{
                if(i == 2 && (bp.isPurchased(productList.get(0)) || bp.isPurchased(productList.get(1)))
                        || bp.isPurchased(productList.get(2)))
                    return;
            }
            // A product with no listing details is skipped silently, so it gets no title,
            // description or button.
            SkuDetails skuDetail = bp.getPurchaseListingDetails(productList.get(i));
            if (skuDetail != null) {
                TextView titleTextView = new TextView(this);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleTextView.setLayoutParams(tlp);
                titleTextView.setTextSize(16);
                titleTextView.setTypeface(null, Typeface.BOLD);
                titleTextView.setPadding(8, 0, 8, 0);
                // Keeps the part of the title before the last "(キクタン", and also drops the one
                // character just before it.
                titleTextView.setText(skuDetail.title.substring(0, skuDetail.title.lastIndexOf("(キクタン") - 1));
                buySection.addView(titleTextView);
                TextView descTextView =new TextView(this);
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                descTextView.setLayoutParams(dlp);
                descTextView.setText(skuDetail.description);
                descTextView.setPadding(8, 0, 8, 0);
                buySection.addView(descTextView);
                Button purchaseButton = new Button(this);
                int margin = 8;
                LinearLayout.LayoutParams blp =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                blp.setMargins(margin, margin, margin, 32);
                purchaseButton.setLayoutParams(blp);
                purchaseButton.setText("購入(" + skuDetail.priceText + ")");
                purchaseButton.setTextColor(Color.BLACK);
                purchaseButton.setBackgroundColor(0xFFCCCCCC);
                // The product id goes in the tag so that onClick can purchase the right SKU.
                purchaseButton.setTag(skuDetail.productId);
                purchaseButton.setOnClickListener(this);
                buySection.addView(purchaseButton);
            }
        }
    }

    private void showToast(String message) {
        Toast.makeText(BillingActivity.this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        if (!readyToPurchase) {
            showToast("Billing not initialized.");
            return;
        }
        bp.purchase(BillingActivity.this, v.getTag().toString());
    }

    /**
     * Tapping the button finishes the activity. A cancel, such as a back press or a tap outside,
     * only closes the dialog.
     */
    void showAlert(String message) {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle(null)
                .setMessage(message).setCancelable(true)
                .setPositiveButton(null,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
        alertBox.create().show();
    }
}
