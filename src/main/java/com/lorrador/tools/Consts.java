/*
 * Holds the shared constants for the billing bridge: enums whose ordinals are matched against
 * integer codes from the billing service, the Bundle and Intent keys used to read its replies, the
 * service action and package to bind, and the request code that ties a purchase screen to its
 * activity result.
 */
package com.lorrador.tools;

public class Consts {
    public static final boolean DEBUG = true;

    // Item Types
    public enum PurchaseType {
        /**
         * Declaration order fixes each ordinal, so inserting or reordering constants changes which
         * integer maps to which value.
         */
        PERMANENT, CONSUMABLE, SUBSCRIPTION;

        // Return the PurchaseType with the given ordinal or CONSUMABLE if none.
        public static PurchaseType valueOf(int ordinal) {
            // Out-of-range input such as -1 or 3 falls back to CONSUMABLE instead of throwing.
            PurchaseType[] values = PurchaseType.values();
            if (ordinal < 0 || ordinal >= values.length) {
                return CONSUMABLE;
            }
            return values[ordinal];
        }
    };

    // possible purchase states
    public enum PurchaseState {
        /**
         * ItemStore reads a purchase's integer purchaseState through valueOf below, so 0 gives
         * PURCHASED, 2 gives REFUNDED and anything outside 0 to 2 gives null.
         */
        PURCHASED, CANCELED, REFUNDED;

        // Return the PurchaseState with the given ordinal or null if none.
        public static PurchaseState valueOf(int ordinal) {
            PurchaseState[] values = PurchaseState.values();
            if (ordinal < 0 || ordinal >= values.length) {
                return null;
            }
            return values[ordinal];
        }
    };

    // Response codes
    public enum ResponseCode {
        /**
         * ItemStore compares the integer RESPONSE_CODE with these ordinals, so each constant's
         * position must equal the code it names, e.g. 7 is RESULT_ITEM_ALREADY_OWNED.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_UNUNSED_0,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR,
        RESULT_ITEM_ALREADY_OWNED,
        RESULT_ITEM_NOT_OWNED;

        // Return the ResponseCode with the given ordinal or RESULT_ERROR if none.
        public static ResponseCode valueOf(int ordinal) {
            ResponseCode[] values = ResponseCode.values();
            // Unknown codes such as 9 or -1 become RESULT_ERROR, so logging a code's name never
            // throws.
            if (ordinal < 0 || ordinal >= values.length) {
                return RESULT_ERROR;
            }
            return values[ordinal];
        }
    };

    // responseCode defaults
    public static long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

    // market constants
    public static final String MARKET_BILLING_PACKAGE_NAME = "com.android.vending";
    /**
     * ItemStore binds with this action and restricts the intent to the package above.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Keys for reading the Bundles the billing service returns and the Intent extras of a finished
     * purchase.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    // request codes
    public static final int REQUEST_CODE = 104213;
}
