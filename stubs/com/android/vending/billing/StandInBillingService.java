// Stand-in for the store's billing service on the device: it sells the SKUs of its catalogue and
// answers from what it is given. Nothing is ever paid: its purchase screen always cancels.
// Left out of the plug-in's jar.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorrador.tools.Consts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
    private final Context mContext;
    private final List<String> mCatalogue;

    public StandInBillingService(Context context, String... catalogue) {
        mContext = context;
        mCatalogue = Arrays.asList(catalogue);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type)
                ? Consts.ResponseCode.RESULT_OK.ordinal()
                : Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal();
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList(Consts.ITEM_ID_LIST)) {
            if (mCatalogue.contains(sku)) {
                try {
                    // Details hold only productId; the store's real answer also carries fields
                    // such as price and title.
                    details.add(new JSONObject().put("productId", sku).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle response = response(Consts.ResponseCode.RESULT_OK);
        response.putStringArrayList(Consts.DETAILS_LIST, details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!mCatalogue.contains(sku)) {
            return response(Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent(mContext, StandInPurchaseActivity.class).putExtra("refSKU", sku);
        Bundle response = response(Consts.ResponseCode.RESULT_OK);
        response.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Always answers with empty lists and no continuation token, whatever the token; the real
        // service lists the items owned.
        Bundle response = response(Consts.ResponseCode.RESULT_OK);
        response.putStringArrayList(Consts.INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return response;
    }

    private static Bundle response(Consts.ResponseCode code) {
        Bundle response = new Bundle();
        response.putInt(Consts.RESPONSE_CODE, code.ordinal());
        return response;
    }
}
