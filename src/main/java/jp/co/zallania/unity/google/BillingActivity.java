/*
 * A blank activity that runs one step of the Play purchase flow. It receives a buy PendingIntent
 * and a Unity GameObject name as extras, launches the Play purchase UI, and reports the outcome to
 * that GameObject with UnitySendMessage. Every failure goes to onPurchaseFailed with a text
 * reason; a success sends setSignature and then onPurchased. onActivityResult finishes the
 * activity once it has handled the result for request 1001.
 */
package jp.co.zallania.unity.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

public class BillingActivity  extends FragmentActivity {
    String gameObjectName;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // An empty centered layout is the only content, so nothing is drawn behind the purchase
        // UI.
        LinearLayout liLayout = new LinearLayout(this);
        liLayout.setGravity(Gravity.CENTER);
        setContentView(liLayout);

        // Read before the extras check so that even the "Extras are null" failure has a target; if
        // the extra is missing, the name is null.
        gameObjectName = getIntent().getStringExtra("gameObjectName");
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e("BillingActivity", "Extras are null");
            UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "Extras are null");
        }
        else {
            // BUY_INTENT comes from the getBuyIntent bundle, which
            // BillingUtility.requestForPurchase copies whole into this activity's extras.
            final PendingIntent pendingIntent =
                    extras.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                try {
                    // Request code 1001 must match the check in onActivityResult, otherwise the
                    // result is ignored and the activity stays open. The three zeros pass no flag
                    // mask, no flag values and no extra flags.
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", e.getMessage());
                }
            }
            else {
                Log.e("BillingActivity", "failed to get pendintIntent");
                UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "failed to get pendintIntent");
            }
        }
    }
    
    public void alert(String message) {
        Log.d("BillingActivity", message);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code fall through without finishing the activity.
        if (requestCode == 1001) {           
            // A missing RESPONSE_CODE defaults to 0, so a result that carries only purchase data
            // and a signature still counts as success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            
            alert("resultCode = " + resultCode + ", responseCode = " + responseCode);
           
            // Both values must signal success; for example, RESULT_OK with responseCode 7 reports
            // "item is already owned".
            if (resultCode == Activity.RESULT_OK) {
                switch (responseCode) {
                    case 0:
                        // Both strings are required; a success code with either one missing is
                        // reported as "no data".
                        if (dataSignature == null || purchaseData == null) {
                            UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "no data");
                        }
                        else {
                            // The signature goes first, the same order that
                            // requestForPurchasedItems uses, so the receiver can pair it with the
                            // onPurchased that follows.
                            UnityPlayer.UnitySendMessage(gameObjectName, "setSignature", dataSignature);
                            UnityPlayer.UnitySendMessage(gameObjectName, "onPurchased", purchaseData);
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
            else if (resultCode == RESULT_CANCELED) {
                alert("canceled");
                UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "canceled");
            }
            else {
                alert("unknown state.");
                UnityPlayer.UnitySendMessage(gameObjectName, "onPurchaseFailed", "unknown state.");
            }

            // Reached for every outcome of request 1001, so the activity closes after reporting
            // exactly one result.
            finish();
        }
    }
}
