/*
 * Integer failure codes for the data layer, grouped by kind: authentication, operations on a
 * target, general errors and quota limits.
 */
package com.pelvaro.client.data;

/***
 * Error codes used by the data layer.
 */
public class DataErrorCodes
{
    public static final int AUTH_BADAUTH = 124;
    public static final int AUTH_LOGIN_FAIL = 122;
    public static final int AUTH_GENERAL = 120;

    public static final int OP_INVALID_FOR_TARGET = 224;
    public static final int TARGET_NOT_FOUND = 350;
    public static final int SF_GENERAL = 500;

    public static final int OP_QUOTA_REACHED = 253;
}
