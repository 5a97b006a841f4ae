/*
 * Bridges an Android activity and a Unity app to the in-app billing service: the constructor
 * starts binding, and the binder that arrives later is what every query needs. Unity calls
 * validateProducts, checkBillingSupport, purchaseItem and restorePurchasedItems; all but
 * purchaseItem run on the UI thread and answer through UnitySendMessage to the object named in the
 * static callback field. A purchase finishes only when the host activity forwards its activity
 * result to handleStoreActivityResult, which checks the signature against the key from
 * setPublicKey and sends "state;productId". onDestroy releases the binding.
 */
package com.lorrador.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Defines app-specific store functionality */
public class ItemStore {
    private static final String TAG = "ItemStore";
    /**
     * Static so the static result handler can reach it; constructing another ItemStore replaces
     * the target object for every instance.
     */
    private static String callback = null;
    private static String publicKey = null;
    private final Activity mActivity;
    private final ServiceConnection mServiceConn;
    /**
     * Null until onServiceConnected runs, which happens after the constructor returns, and null
     * again after a disconnect; every entry point checks it first, so calls made too early send
     * nothing, except checkBillingSupport, which reports false.
     */
    private IInAppBillingService mBillingService;

    //message handler callbacks in the unity app
    private static final String CALLBACK_PRODUCTS_VALIDATED = "OnProductValidated";
    private static final String CALLBACK_BILLING_SUPPORTED = "OnBillingSupported";
    private static final String CALLBACK_PURCHASE_STATE_CHANGED = "OnPurchaseStateChanged";
    private static final String CALLBACK_RESTORE_TRANSACTIONS = "OnRestoreTransactions";

    public ItemStore(final Activity activity, String initCallback) {
        mActivity = activity;
        callback = initCallback;
        // Keeps mBillingService in step with the binding: set when the service connects, cleared
        // when it drops.
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                mBillingService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                mBillingService = IInAppBillingService.Stub.asInterface(service);
            }
        };
        Intent serviceIntent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
        serviceIntent.setPackage(Consts.MARKET_BILLING_PACKAGE_NAME);
        mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        Log.i(TAG, "ItemStore initialized");
    }

    //call on activity result to pass purchase receipt to unity app
    public static boolean handleStoreActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to other activity flows; returning false lets the caller
        // handle them.
        if (requestCode != Consts.REQUEST_CODE) {
            return false;
        }
        // A missing RESPONSE_CODE reads as 0, the RESULT_OK ordinal; the code is only logged here.
        int responseCode = data.getIntExtra(Consts.RESPONSE_CODE, 0);
        String purchaseData = data.getStringExtra(Consts.INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(Consts.INAPP_DATA_SIGNATURE);

        Log.d(TAG, "handleStoreActivityResult: response=" + responseCode
                + ", purchaseData=" + purchaseData + ", dataSig=" + dataSignature
                + ", resultCode=" + resultCode);
        Log.d(TAG, "refSKU=" + data.getStringExtra("refSKU"));

        // Failed verification still sends a callback: null data makes sendPurchaseResponse report
        // "CANCELED;invalidSKU".
        if (!verifyPurchase(purchaseData, dataSignature)) {
            Log.w(TAG, "purchase signature verification failed");
            purchaseData = null;
        }
        sendPurchaseResponse(purchaseData);

        return true;
    }

    /**
     * Verifies a SHA1withRSA signature over the UTF-8 bytes of the purchase JSON with the Base64,
     * X.509-encoded RSA key from setPublicKey; missing data or signature, and any decode or crypto
     * exception, yield false.
     */
    private static boolean verifyPurchase(String purchaseData, String signature) {
        if (publicKey == null || publicKey.length() == 0)
            return true;
        if (purchaseData == null || signature == null)
            return false;
        try {
            // The key is decoded on every call; malformed Base64 throws IllegalArgumentException,
            // which the catch below turns into false.
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "error verifying purchase signature", e);
            return false;
        }
    }

    private static boolean isResponseOk(Bundle response) {
        // An absent code reads as 0 and counts as OK; failures log the enum name, e.g. 7 logs
        // RESULT_ITEM_ALREADY_OWNED.
        int responseCode = response.getInt(Consts.RESPONSE_CODE);
        if (responseCode != Consts.ResponseCode.RESULT_OK.ordinal()) {
            Log.w(TAG, "ResponseCode: "
                    + Consts.ResponseCode.valueOf(responseCode).toString());
            return false;
        } else
            return true;
    }

    /**
     * Converts purchase JSON to the "state;productId" message, e.g.
     * {"purchaseState":0,"productId":"gold"} becomes "PURCHASED;gold".
     */
    private static void sendPurchaseResponse(String purchaseData) {
        Log.d(TAG, "sendPurchaseResponse()");
        //sent to unity as "state;productId"
        String productId = "0";
        // These defaults survive a parse failure: bad JSON sends "CANCELED;0", and a valid state
        // with no productId sends that state with "0".
        Consts.PurchaseState purchaseState = Consts.PurchaseState.CANCELED;
        if (purchaseData != null) {
            try {
                JSONObject jsonObject = new JSONObject(purchaseData);
                if (jsonObject != null) {
                    purchaseState = Consts.PurchaseState.valueOf(jsonObject.getInt("purchaseState"));
                    productId = jsonObject.getString("productId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Null means either no data in the result or failed verification; both send
            // "CANCELED;invalidSKU".
            productId = "invalidSKU";
            Log.w(TAG, "empty purchaseData object");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(purchaseState.toString());
        sb.append(";");
        sb.append(productId);
        Log.d(TAG, CALLBACK_PURCHASE_STATE_CHANGED + " : " + sb.toString());
        // Without a callback object the message is only logged.
        if (callback != null)
            UnityPlayer.UnitySendMessage(callback,
                    CALLBACK_PURCHASE_STATE_CHANGED, sb.toString());
    }

    /**
     * Queues the check on the UI thread and returns true at once; the real answer arrives later as
     * "true" or "false" on OnBillingSupported.
     */
    public boolean checkBillingSupport() {
        UnityPlayer.currentActivity
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "checkBillingSupport()");
                        // -1 stays when the service is unbound or the remote call throws, so both
                        // cases report false.
                        int response = -1;
                        try {
                            if (mBillingService != null && mActivity != null)
                                response = mBillingService.isBillingSupported(3, mActivity
                                        .getPackageName(), "inapp");
                            else
                                Log.e(TAG, "error calling isBillingSupported (mBillingService null: " + (mBillingService == null) + " mActivity null: " + (mActivity == null) + ")");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        boolean supported = (response == Consts.ResponseCode
                                .RESULT_OK.ordinal());
                        Log.d(TAG, CALLBACK_BILLING_SUPPORTED + " : "
                                + (supported ? "true" : "false"));
                        if (callback != null)
                            UnityPlayer.UnitySendMessage(callback,
                                    CALLBACK_BILLING_SUPPORTED, (supported ? "true" : "false"));
                    }
                });
        return true;
    }

    //the billing service must be unbound when closing the app
    public void onDestroy() {
        // Skipped when the service never connected or has since disconnected.
        if (mBillingService != null)
            mActivity.unbindService(mServiceConn);
    }

    //call this to initiate purchase, handleStoreActivityResult() will be called to get receipt
    public boolean purchaseItem(String sku, String extraData) {
        // Runs on the caller's thread and returns true whether or not the purchase screen opened;
        // the outcome reaches Unity only through handleStoreActivityResult.
        Log.d(TAG, "purchaseItem()");
        try {
            if (mBillingService != null && mActivity != null) {
                Bundle buyIntentBundle = mBillingService.getBuyIntent(3, mActivity
                        .getPackageName(), sku, "inapp", extraData);
                if (isResponseOk(buyIntentBundle)) {
                    // BUY_INTENT carries the PendingIntent that opens the billing service's
                    // purchase screen.
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if (pendingIntent != null) {
                        Log.d(TAG, "starting intent for purchase: sku="
                                + sku + ", package=" + mActivity.getPackageCodePath());
                        // REQUEST_CODE tags the result so handleStoreActivityResult recognises it;
                        // the empty fill-in Intent and zero flags change nothing.
                        mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                Consts.REQUEST_CODE, new Intent(), 0, 0, 0);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        return true;
    }

    //call this method to send receipts to unity so it can check existing entitlements
    //reponses will be sent out on CALLBACK_RESTORE_TRANSACTIONS
    public boolean restorePurchasedItems() {
        // Sends owned purchases to Unity from the UI thread and returns true before any of that
        // work runs.
        UnityPlayer.currentActivity
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "restorePurchasedItems()");
                        try {
                            String continueToken = null;
                            if (mBillingService != null && mActivity != null) {
                                // Pages through owned items: a reply may carry a continuation
                                // token, and the loop asks again with it until none comes back or
                                // a reply fails. Each page is sent on its own, so Unity may get
                                // several OnRestoreTransactions messages.
                                do {
                                    Bundle opbundle = mBillingService.getPurchases(3, mActivity.getPackageName(),
                                            "inapp", continueToken);
                                    if (isResponseOk(opbundle)) {
                                        ArrayList<String> ownedList = opbundle.getStringArrayList(Consts.INAPP_PURCHASE_ITEM_LIST);
                                        ArrayList<String> signatureList = opbundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                                        ArrayList<String> purchaseDataList = new ArrayList<String>();
                                        // Signatures are paired with purchases by index; a missing
                                        // entry gives null, which fails verification once a key is
                                        // set, so that item is dropped.
                                        for (int j = 0; j < ownedList.size(); j++) {
                                            String signature = (signatureList != null && j < signatureList.size())
                                                    ? signatureList.get(j) : null;
                                            if (verifyPurchase(ownedList.get(j), signature))
                                                purchaseDataList.add(ownedList.get(j));
                                            else
                                                Log.w(TAG, "purchase signature verification failed");
                                        }
                                        if (purchaseDataList.size() > 0) {
                                            StringBuilder sb = new StringBuilder();
                                            // Joins the verified purchase JSON strings with ';',
                                            // e.g. two purchases give "json1;json2".
                                            sb.append(purchaseDataList.get(0));
                                            for (int i = 1; i < purchaseDataList.size(); i++) {
                                                sb.append(";");
                                                sb.append(purchaseDataList.get(i));
                                            }
                                            Log.d(TAG, CALLBACK_RESTORE_TRANSACTIONS
                                                    + " : " + sb.toString());
                                            if (callback != null)
                                                UnityPlayer.UnitySendMessage(callback,
                                                        CALLBACK_RESTORE_TRANSACTIONS, sb.toString());
                                        } else {
                                            Log.d(TAG, "no SKUs to restore");
                                        }
                                        // Absent on the last page, which ends the loop.
                                        continueToken = opbundle.getString(Consts.INAPP_CONTINUATION_TOKEN);
                                    } else
                                        continueToken = null;
                                } while (continueToken != null);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
        return true;
    }

    public void setPublicKey(String key) {
        publicKey = key;
    }

    //unity calls this to get store price data
    public void validateProducts(final String list) {
        // Returns before the work runs; Unity receives one OnProductValidated message per known
        // SKU, carrying only its productId, so unknown SKUs send nothing.
        UnityPlayer.currentActivity
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "validateProducts(string)");
                        // "a;b;" gives [a, b] because split drops trailing empty strings, while an
                        // empty list string still gives one empty SKU.
                        String[] listArray = list.split(";");
                        ArrayList<String> skuList = new ArrayList<String>();
                        for (int i = 0; i < listArray.length; i++)
                            skuList.add(listArray[i]);
                        Bundle skuBundle = new Bundle();
                        skuBundle.putStringArrayList(Consts.ITEM_ID_LIST, skuList);
                        try {
                            if (mBillingService != null && mActivity != null) {
                                Bundle productDetails = mBillingService.getSkuDetails(3, mActivity.getPackageName(),
                                        "inapp", skuBundle);
                                if (isResponseOk(productDetails)) {
                                    ArrayList<String> detailsList = productDetails
                                            .getStringArrayList(Consts.DETAILS_LIST);
                                    Iterator<String> iterator = detailsList.iterator();
                                    while (iterator.hasNext()) {
                                        // A malformed entry throws JSONException, which stops
                                        // processing of the remaining entries.
                                        JSONObject jsonObject = new JSONObject(iterator
                                                .next());
                                        String productId = jsonObject
                                                .getString("productId");
                                        Log.d(TAG, CALLBACK_PRODUCTS_VALIDATED + " : "
                                                + productId);
                                        if (callback != null)
                                            UnityPlayer.UnitySendMessage(callback,
                                                    CALLBACK_PRODUCTS_VALIDATED, productId);
                                    }
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
