/*
 * Stand-in for the USB redirection library (libusbredirection-native.so, loaded by
 * com.pelvaro.client.module.vd.twi.TWIVirtualDriver and vd.usb.impl.CtxUsbCommonImpl; not shipped in the
 * first commit, and no registry serves it). build/prepare.sh compiles it into target/native.
 *
 * A USB device is not rebuilt here: the library loads, so the seamless-window driver starts, and it holds
 * no native function (a call to one of the USB natives fails as it would without the library).
 */
#include <jni.h>
