// Stand-in for the store's purchase screen: the user never pays, so it finishes at once, canceled,
// with no purchase data. Left out of the plug-in's jar.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorrador.tools.Consts;

public class StandInPurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the store's screen, it never waits for the user.
        setResult(RESULT_CANCELED, new Intent()
                .putExtra(Consts.RESPONSE_CODE, Consts.ResponseCode.RESULT_USER_CANCELED.ordinal()));
        finish();
    }
}
