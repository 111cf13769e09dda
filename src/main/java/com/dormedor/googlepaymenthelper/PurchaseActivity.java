/*
 * Short-lived activity that runs one purchase or subscription flow through the shared IabHelper
 * and reports the outcome. onCreate reads the type, product ID and payload extras and launches the
 * flow; the billing result returns through onActivityResult to the helper, which calls the
 * purchase listener. The listener saves the result and finishes the activity, and onDestroy sends
 * what was saved as the "purchase" response.
 */
package com.dormedor.googlepaymenthelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dormedor.googlepaymenthelper.util.IabHelper;
import com.dormedor.googlepaymenthelper.util.IabResult;
import com.dormedor.googlepaymenthelper.util.Purchase;

public class PurchaseActivity extends Activity{

	String TAG = "PurchaseActivity";

	private void DebugLog(String msg){
		GooglePaymentHelper.getInstance().DebugLog(TAG + " / " + msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		DebugLog("onCreate :" + savedInstanceState);
		super.onCreate(savedInstanceState);
		saved_result = null;
		saved_purchase = null;

		String type = getIntent().getStringExtra("type");
		String pid = getIntent().getStringExtra("productId");
		String payload = getIntent().getStringExtra("developerPayload");

		// Any type other than "subs", including the empty string sent by purchase, takes the
		// one-time flow.
		if("subs".equals(type)){
			GooglePaymentHelper.getInstance().getIabHelper().launchSubscriptionPurchaseFlow(this, pid, 0, mPurchaseFinishedListener,payload);
		}else{
			GooglePaymentHelper.getInstance().getIabHelper().launchPurchaseFlow(this, pid, 0, mPurchaseFinishedListener,payload);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		DebugLog("onActivityResult :" + requestCode + "," + resultCode);
		// Hands the result to the shared helper so it can complete the flow and call the purchase
		// listener.
		GooglePaymentHelper.getInstance().getIabHelper().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy(){
		DebugLog("onDestroy");

		// Sending from onDestroy ties the response to the end of this activity, once per instance.
		GooglePaymentHelper.getInstance().SendResponse(Resp.Result("purchase", saved_result, saved_purchase));

		super.onDestroy();
	}

	///////////////////////////// Save Result ///////////////////////////////////////////

	private IabResult saved_result;
	private Purchase saved_purchase;

	private void SavePurchaseFinishedResult(IabResult result,Purchase purchase){
		saved_result = result;
		saved_purchase = purchase;
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			DebugLog("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isSuccess()) {
				// Adds the purchase to the cached inventory so consume can find it without a new
				// query; before any inventory query has succeeded there is none to add it to.
				if (GooglePaymentHelper.getInstance().mInventory != null)
					GooglePaymentHelper.getInstance().mInventory.addPurchase(purchase);
				DebugLog("Purchase successful.");
			}else {
				DebugLog("Error purchasing: " + result);
			}

			// Kept until onDestroy, which sends it.
			SavePurchaseFinishedResult(result,purchase);

			// Finishing leads to onDestroy, where the saved result is sent.
			finish();
		}
	};
}
