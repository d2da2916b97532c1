package com.pelvaro.client.util;

final public class ColorConstants {
    public static final int COLOR_PALETTED_1BIT = 1; // Value for Color Mode
    public static final int COLOR_PALETTED_4BIT = 2; // Value for Color Mode
    public static final int COLOR_PALETTED_8BIT = 3; // Value for Color Mode
    public static final int COLOR_RGB_16BIT = 4; // Value for Color Mode
    public static final int COLOR_RGB_24BIT = 5; // Value for Color Mode
}
