/*
 * Maps the billing service's numeric answers to constants by position, so the order of the
 * constants is the mapping.
 */
package com.nordanix.googleiap;

/**
 * Answer codes of the Market billing service. The ordinal is the code on the wire.
 */
public enum ResponseCode
{
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_ERROR;

    /**
     * The constant for a wire code; a code out of range is RESULT_ERROR.
     */
    public static ResponseCode fromCode(int code)
    {
        ResponseCode[] values = values();
        // Example: fromCode(1) is RESULT_USER_CANCELED, while fromCode(-1) and fromCode(3) are
        // both RESULT_ERROR.
        if (code < 0 || code >= values.length)
            return RESULT_ERROR;
        return values[code];
    }
}
