/*
 * Bridges Google Play in-app billing to a Unity game: initUnity finds UnityPlayer by reflection,
 * sends responses through UnitySendMessage to a named game object and method, and then starts
 * billing setup. Setup, inventory queries and consumption share one IabHelper, and each ends by
 * sending a JSON string built by Resp. A successful inventory query caches the Inventory that
 * getAllSkuDetails, getAllPurchases and consume read, so those return null or do nothing until a
 * query has succeeded. Purchases and subscriptions start PurchaseActivity with the product and
 * payload as intent extras, and that activity reports back when it is destroyed.
 */
package com.dormedor.googlepaymenthelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.gson.Gson;
import com.dormedor.googlepaymenthelper.util.IabBroadcastReceiver;
import com.dormedor.googlepaymenthelper.util.IabHelper;
import com.dormedor.googlepaymenthelper.util.IabResult;
import com.dormedor.googlepaymenthelper.util.Inventory;
import com.dormedor.googlepaymenthelper.util.Purchase;
import com.dormedor.googlepaymenthelper.util.SkuDetails;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePaymentHelper implements IabBroadcastReceiver.IabBroadcastListener{
	
	private static GooglePaymentHelper _instance;
	
	/**
	 * Creates the single shared instance on first call; the check is not synchronized.
	 */
	public static GooglePaymentHelper getInstance(){
		if(_instance == null)
			_instance = new GooglePaymentHelper();
		return _instance;
	}
	
	String TAG = "GooglePaymentHelper";
	private boolean debugMode = false;
	
	/**
	 * Logs only when debug mode is on; PurchaseActivity also logs through this, so its messages
	 * follow the same switch.
	 */
	protected void DebugLog(String logMsg){
		if(debugMode) Log.d(TAG, logMsg);
	}
	
	public void setDebugMode(boolean debugMode){
		this.debugMode = debugMode;
		// A helper created later by init gets the stored flag there instead.
		if(mIabHelper!=null)mIabHelper.enableDebugLogging(debugMode);
	}
	
	private IabHelper mIabHelper;
	IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Last inventory from a successful query; null until then, and consume and PurchaseActivity
	 * update it in place.
	 */
	Inventory mInventory;
	/**
	 * Null when set from a null or empty array, so queries receive null rather than an empty list.
	 */
	private ArrayList<String> mSkuList;
	private ArrayList<String> mSubsSkuList;
	
	protected IabHelper getIabHelper(){
		return mIabHelper;
	}

	/**
	 * Creates the helper on the application context and starts asynchronous setup. The setup
	 * result is sent as an "init" response whether or not it failed; on failure no
	 * purchases-updated receiver is registered. initUnity passes false for registerReceiver.
	 */
	protected void init(final Activity activity, final boolean registerReceiver){
		DebugLog("init");

		mIabHelper = new IabHelper(activity.getApplicationContext());
		mIabHelper.enableDebugLogging(debugMode);

		DebugLog("Starting setup.");
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				DebugLog("Setup finished.");
				SendResponse(Resp.Result("init", result));
				if(result.isFailure()) {
					DebugLog("Problem setting up in-app billing: " + result);
					return;
				}
				if(registerReceiver){
					mBroadcastReceiver = new IabBroadcastReceiver(GooglePaymentHelper.this);
					IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					// Registered on the application context, the same context destroy unregisters
					// it from through getContext.
					activity.getApplicationContext().registerReceiver(mBroadcastReceiver, broadcastFilter);
				}
			}
		});
		
	}
	
	/**
	 * Disposes and nulls the helper, so inventory and consume callbacks still pending afterwards
	 * return without sending a response.
	 */
	public void destroy(){
		if(mBroadcastReceiver != null){
			getContext().unregisterReceiver(mBroadcastReceiver);
		}
		
		DebugLog("Destroying helper.");
		if(mIabHelper != null) {
			mIabHelper.dispose();
			mIabHelper = null;
		}	
	}

	public void setSkuList(String[] skuList){  
		mSkuList = null;
		if(skuList!=null && skuList.length>0){
			mSkuList = new ArrayList<String>(Arrays.asList(skuList));
		}
	}
	
	/**
	 * Same rule as setSkuList, for subscription product IDs.
	 */
	public void setSubsSkuList(String[] subsSkuList){
		mSubsSkuList = null;
		if(subsSkuList!=null && subsSkuList.length>0){
			mSubsSkuList = new ArrayList<String>(Arrays.asList(subsSkuList));
		}
	}
	
	/**
	 * Posts the query to the current Unity activity's UI thread; the result arrives later as an
	 * "updateInventory" response.
	 */
	void updateInventory(){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateGoogleInAppBillingInventory();
			}
		});
	}

	@Override
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
		DebugLog("Received broadcast notification. Querying inventory.");
		// Queries directly, without the UI-thread post that updateInventory uses.
		updateGoogleInAppBillingInventory();
	}
	
	private void updateGoogleInAppBillingInventory()
	{
		// The true flag requests product details along with purchases; getAllSkuDetails reads
		// those details from the cached inventory.
		mIabHelper.queryInventoryAsync(true,mSkuList,
				mGotInventoryListener,mSubsSkuList);
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			DebugLog("Query inventory finished.");
			// The helper was disposed while the query ran, so nothing is cached or sent.
			if (mIabHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				DebugLog("Failed to query inventory: " + result);
				SendResponse(Resp.Result("updateInventory", result));
			}
			else{
				mInventory = inventory;
				DebugLog("Query inventory was successful.");
				SendResponse(Resp.Result("updateInventory", result));
			}
		}
	};
	
	/**
	 * Returns a JSON array holding each product's raw detail JSON as a quoted string, not as a
	 * nested object, or null before any query has succeeded.
	 */
	public String getAllSkuDetails() {
		String result_json = null;
		if(mInventory != null){
			List<String> skuDetailsList = new ArrayList<String>();
			List<SkuDetails> detailsList = mInventory.getAllSkuDetails();
			Gson _json = new Gson();
			
			for(SkuDetails detail:detailsList){
				skuDetailsList.add(detail.getJson());
			}
			result_json = _json.toJson(skuDetailsList);
		}
		return result_json;
    }
	
	/**
	 * Returns a JSON array with one object per owned purchase holding itemType, purchaseJson and
	 * signature, the same keys Resp uses for a purchase response; null without an inventory.
	 */
	public String getAllPurchases() {
		String result_json = null;
		if(mInventory != null){
			List<Map<String,String>> purchasesList = new ArrayList<Map<String,String>>();
			List<Purchase> purchases = mInventory.getAllPurchases();
			Gson _json = new Gson();
	
			for(Purchase purchase:purchases){
				Map<String,String> datas = new HashMap<String,String>();
				datas.put("itemType",purchase.getItemType());
				datas.put("purchaseJson",purchase.getOriginalJson());
				datas.put("signature",purchase.getSignature());
				purchasesList.add(datas);
			}
			result_json = _json.toJson(purchasesList);
		}
		return result_json;
	}
	
	/**
	 * Starts PurchaseActivity from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
	 * The empty type selects the one-time flow there, and the outcome comes back as a "purchase"
	 * response.
	 */
	public void purchase(String productId, String developerPayload){
		DebugLog("purchase : " + productId);

		Intent intent  =new Intent(getContext(), PurchaseActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", "");
		intent.putExtra("productId", productId);
		intent.putExtra("developerPayload", developerPayload);
		getContext().startActivity(intent);
	}
	
	/**
	 * Differs from purchase only in the "subs" type, which PurchaseActivity checks to launch the
	 * subscription flow.
	 */
	public void subscribe(String productId, String developerPayload){
		DebugLog("subscribe : " + productId);
		
		Intent intent = new Intent(getContext(), PurchaseActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", "subs");
		intent.putExtra("productId", productId);
		intent.putExtra("developerPayload", developerPayload);
		getContext().startActivity(intent);
	}
	
	/**
	 * Only purchases present in the cached inventory are consumed; with no matching purchase, or no
	 * inventory yet, no "consume" response is sent.
	 */
	public void consume(final String productId){
		if(mInventory != null && mInventory.hasPurchase(productId)){
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The purchase is looked up when the runnable runs, so it reads the inventory
					// as it is at that moment.
					mIabHelper.consumeAsync(mInventory.getPurchase(productId), mConsumeFinishedListener);
				}
			});
		}
	}
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
	new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			DebugLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

			// The helper was disposed, so no response is sent.
			if (mIabHelper == null) return;
			if (result.isSuccess()) {
				DebugLog("Consumption successful. Provisioning.");
				// Removing the consumed purchase stops consume from finding it in the cache again.
				if(mInventory.hasPurchase(purchase.getSku()))
					mInventory.erasePurchase(purchase.getSku());
			}
			else {
				DebugLog("Error while consuming: " + result);
			}
			// Sent on success and failure alike; on success the data carries the consumed
			// purchase's fields.
			SendResponse(Resp.Result("consume",result,purchase));
			DebugLog("End consumption flow.");
		}
	};

	////////////////////////////////////////////////////////////////////////
	//					Unity Send Message Implement
	private Class<?> _unityPlayerClass;
	/**
	 * Found by reflection, so this code compiles without Unity's classes; these stay null until
	 * initUnity finds them.
	 */
	private Method _unitySendMessage;
	private String _cbGameObject;
	private String _cbMethodName;
	/**
	 * Null until initUnity succeeds, and while it is null SendResponse drops every response.
	 */
	IGooglePaymentResultCallback cbResult;

	interface IGooglePaymentResultCallback {
		public void SendResultData(String data);
	}

	protected void SendResponse(String data){
		if(cbResult != null){
			cbResult.SendResultData(data);
		}
	}

	/**
	 * If UnityPlayer or its UnitySendMessage method cannot be found, it logs and returns before
	 * installing the callback or starting billing. Otherwise responses go to the given game object
	 * and method, and init runs on the current Unity activity without the purchases-updated
	 * receiver.
	 */
	public void initUnity(String gameObject,String method){
		_cbGameObject = gameObject;
		_cbMethodName = method;
		try {
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			_unitySendMessage = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
		}catch(Exception e){
			Log.i(TAG,"initUnity : " + e.getMessage());
			return;
		}
		cbResult = new IGooglePaymentResultCallback() {
			@Override
			public void SendResultData(String data) {
				UnitySendResponse(data);
			}
		};
		init(getActivity(),false);
	}

	protected void UnitySendResponse(String data){
		try {
			// UnitySendMessage is static, hence the null receiver; failures are logged along with
			// the undelivered payload instead of being thrown.
			_unitySendMessage.invoke(null, _cbGameObject, _cbMethodName, data);
		}catch(Exception e){
			Log.i(TAG,"UnitySendMessage Exception : " + e.getMessage() + ", result : " + data);
		}
	}

	/**
	 * Reads UnityPlayer's static currentActivity field; logs and returns null if it cannot be
	 * read, which includes initUnity never having found the class.
	 */
	protected Activity getActivity(){
		Activity activity = null;
		try {
			activity = (Activity) _unityPlayerClass.getField("currentActivity").get(_unityPlayerClass);
		}catch(Exception e){
			Log.i(TAG,"initUnity : " + e.getMessage());
		}
		return activity;
	}

	protected Context getContext(){
		// Requires getActivity to return an activity.
		return getActivity().getApplicationContext();
	}

	//
	////////////////////////////////////////////////////////////////////////

}
