/*
 * A static bridge from Unity to the Play in-app billing service over AIDL. bind connects the
 * shared ServiceConnection, whose callbacks set and clear mService. Every other call goes through
 * mService, so its connection must have completed first, and unbind releases it. requestForListing
 * returns product detail strings directly. Purchase and owned-item results go to a named
 * GameObject through UnitySendMessage, and a purchase hands off to BillingActivity to run the Play
 * dialog. Every service call passes the same version argument 3 and the item type "inapp".
 */
package jp.co.zallania.unity.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;

public class BillingUtility {

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; bindService
     * returns before the connection is made, so calls made right after bind still see null.
     */
    static IInAppBillingService mService;

    static ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 切断時
            mService = null;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 接続時
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public static void bind() {
        Activity activity = UnityPlayer.currentActivity;
        // The explicit package limits the bind to the Play Store app; the connection callbacks
        // arrive later on the main thread.
        activity.bindService(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                mServiceConn,
                Context.BIND_AUTO_CREATE);
    }
    
    public static void unbind() {
        Activity activity = UnityPlayer.currentActivity;
        // Must receive the same mServiceConn that was passed to bind; mService is not cleared
        // here.
        activity.unbindService(mServiceConn);
    }

    /**
     * Returns one JSON detail string per product that the service knows. When the service is not
     * connected, the response code is not 0 or the list is missing, it returns a one-element array
     * holding an empty string rather than an empty array. For example, skus {"a","b"} that are
     * both known yield two detail strings.
     */
    public static String[] requestForListing(String[] skuList) throws RemoteException, JSONException {
        Log.d("BillingUtility", "start");
        
        Bundle querySkus = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes an ArrayList.
        ArrayList<String> itemIdList = new ArrayList<String>();
        for (int i = 0; i < skuList.length; i++) {
            itemIdList.add(skuList[i]);
            Log.d("BillingUtility", "item: " + skuList[i]);
        }
        querySkus.putStringArrayList("ITEM_ID_LIST", itemIdList);

        Activity activity = UnityPlayer.currentActivity;

        // The check comes after the query is built, so the items are logged even when the service
        // is not connected.
        if (mService == null) {
            Log.d("BillingUtility", "mService is null");
            return new String[] { "" };
        }
        
        Bundle skuDetails = mService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> skuDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");
            if (skuDetailsList != null) {
                Log.d("BillingUtility", "response ok, count = " + skuDetailsList.size());
                return skuDetailsList.toArray(new String[skuDetailsList.size()]);
            }
        }

        Log.d("BillingUtility", "end");
        return new String[] { "" };
    }

    /**
     * Needs a connected mService. On success, the whole buy bundle and the GameObject name go into
     * an intent for BillingActivity, which reports the final outcome. Every other response code is
     * reported here as onPurchaseFailed with a text reason.
     */
    public static void requestForPurchase(String sku, String developerPayload, String gameObjectName) 
            throws RemoteException, IntentSender.SendIntentException {
        
        Activity activity = UnityPlayer.currentActivity;
        Intent billingIntent = new Intent(activity, BillingActivity.class);
        
        Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), sku, "inapp", developerPayload); 
        if (buyIntentBundle != null) {
            // A missing RESPONSE_CODE is read as 0 and treated as success.
            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE", 0);
            switch(responseCode){
                case 0:
                    // A success code without a BUY_INTENT is still a failure, because
                    // BillingActivity needs that PendingIntent to launch the purchase UI.
                    if (buyIntentBundle.getParcelable("BUY_INTENT") == null) {
                        Log.e("BillingUtility", "BUY_INTENT is null");
                        UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "BUY_INTENT is null");
                    }
                    else {
                        billingIntent.putExtra("gameObjectName", gameObjectName);
                        billingIntent.putExtras(buyIntentBundle);
                        activity.startActivity(billingIntent);
                    }
                    break;
                case 1:
                    UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "User pressed back or canceled a dialog");
                    break;
                case 3:
                    UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Billing API version is not supported for the type requested");
                    break;
                case 4:
                    UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Requested product is not available for purchase");
                    break; 
                case 5:
                    UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest");
                    break;
                case 6:
                    UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Fatal error during the API action");
                    break; 
                case 7:
                    UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Failure to purchase since item is already owned");
                    break; 
                case 8:
                    UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Failure to consume since item is not owned");
                    break; 
                default:
                    UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "unknown code " + responseCode);
                    break;
            }
        }
        else
        {
            Log.d("BillingUtility", "failed to get buy intent");
            UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "failed to get buy intent");
        }
    }
    
    /**
     * Needs a connected mService. Passing a null continuation token asks for owned items from the
     * start. For each owned item it sends one setSignature call and then one onPurchased call, in
     * list order; for two items the GameObject receives signature 0, data 0, signature 1, data 1.
     */
    public static void requestForPurchasedItems(String gameObjectName) throws RemoteException {
        Activity activity = UnityPlayer.currentActivity;
        Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            
            // The lists are indexed together, so each signature belongs to the purchase data at
            // the same index.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                String sku = ownedSkus.get(i);
                UnityPlayer.UnitySendMessage(gameObjectName, "setSignature", signature);
                UnityPlayer.UnitySendMessage(gameObjectName, "onPurchased", purchaseData);
            }
        }
    }
    
    /**
     * Returns the raw response code from consumePurchase for the caller to interpret; no message
     * is sent to the GameObject.
     */
    public static int consume(String gameObjectName, String purchaseToken) throws RemoteException {
        Activity activity = UnityPlayer.currentActivity;
        int response = mService.consumePurchase(3, activity.getPackageName(), purchaseToken);
        
        return response;
    }
}
