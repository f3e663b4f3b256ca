package com.norlania.DoodleFit.iab;

/**
 * What the store answers, as the billing classes and InAppBillingWrapper compare it.
 */
public class Consts
{
    public enum PurchaseState
    {
        PURCHASED,
    }

    /**
     * Ordinals are the codes that the store sends; a code that is not listed counts as RESULT_ERROR.
     */
    public enum ResponseCode
    {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_ERROR;

        /**
         * Maps the store's code to a constant by ordinal: 0 gives RESULT_OK and 1 gives
         * RESULT_USER_CANCELED. Codes 2, -1 and 7 all give RESULT_ERROR. Reordering or inserting
         * constants changes what each code means.
         */
        public static ResponseCode valueOf(int code)
        {
            ResponseCode[] values = values();
            if (code < 0 || code >= values.length)
                return RESULT_ERROR;
            return values[code];
        }
    }
}
