/*
 * Holds the shared constants of the USB redirection code. These include logging and channel names,
 * device status and capability codes, and rule flag bits. They also cover protocol command
 * identifiers, packet sizes, URB flags and statuses, standard USB request, descriptor and
 * recipient values, and string keys for rules and device lists. Nothing here has behaviour;
 * callers compare against or combine these values.
 */
package com.pelvaro.client.module.vd.usb;

public class CtxUsbConstants {
    /**
     * One logging tag shared by the USB classes, so their log lines can be filtered together.
     */
    public static final String USB_LOGGER_TAG = "CtxUsb";
    public static final String CTX_SESSION_ID = "CTXSESSIONID";
    public static final String USB_VIRTUAL_CHANNEL_NAME = "CTXGUSB";
    public static final String CTX_CHROME_FEATURE = "org.chromium.arc.device_management";
    /**
     * Selector names for the two USB implementations, one for Android and one for Chrome.
     */
    public static final String CTX_USB_ANDROID_IMPL = "android";
    public static final String CTX_USB_CHROME_IMPL = "chrome";
    public static final String USB_IMPL_FAILED_MESSAGE = " Unable to initialize the USB Implementation ";
    public static final String CTX_USB_IMPL_NOT_REGISTERED_MESSAGE = " Usb Implementation not found in registry ";
    /**
     * Device status codes run contiguously from -1 for failure up to 11, so a status can be
     * range-checked against these ends.
     */
    public final static int DEVICESTATUS_STATUS_FAILED = -1;
    public final static int DEVICESTATUS_STATUS_REDIR = 0;
    public final static int DEVICESTATUS_STATUS_PENDING = 1;
    public final static int DEVICESTATUS_STATUS_GONE = 2;
    public final static int DEVICESTATUS_STATUS_REDIR_SUCCESS = 3;
    public final static int DEVICESTATUS_STATUS_CLIENT_REDIR = 4;
    public final static int DEVICESTATUS_STATUS_REJECTED = 5;
    public final static int DEVICESTATUS_STATUS_STOP = 6;
    public final static int DEVICESTATUS_STATUS_TRANSFER_RELEASING = 7;
    public final static int DEVICESTATUS_STATUS_TRANSFER_RELEASE = 8;
    public final static int DEVICESTATUS_STATUS_TRANSFER_RELEASED = 9;
    public final static int DEVICESTATUS_STATUS_RELEASE_ALL = 10;
    public final static int DEVICESTATUS_STATUS_SILENT_STOP = 11;

    /**
     * Capability identifiers numbered 1 to 9; SIZEOF_CAPABILITY_HEADER below gives the bytes that
     * precede each capability.
     */
    public static final int CAP_ISO_SUPPORTED = 1;
    public static final int CAP_HINT_AVOID_ISO_VIDEO = 2;
    public static final int CAP_HINT_AVOID_STILL_IMAGE = 3;
    public static final int CAP_OPTIMIZED_VC_DEVICE = 4;
    public static final int CAP_DDC_USB_DEVICE_RULE = 5;
    public static final int CAP_DDC_USB_DEVICE_RULE_V2 = 6;
    public static final int CAP_DDC_USB_CONNECT_NEW = 7;
    public static final int CAP_DDC_USB_CONNECT_EXISTING = 8;
    public static final int CAP_USB_DEVICE_SUPPORTABILITY = 9;

    /**
     * Rule flag bits are single bits and are combined with OR; a rule with valid vendor and
     * product carries 0x8 | 0x10 = 0x18, and a bit is tested with (flags & RULE_VALID_VENDOR) !=
     * 0.
     */
    public static final long OPTIMIZE_RULE_NO = 1;
    public static final long RULE_HOST_NOT_SUPPORTED = 0x40;
    public static final long RULE_VALID_RELEASE = 0x20;
    public static final long RULE_VALID_PRODUCT = 0x10;
    public static final long RULE_VALID_VENDOR = 0x8;
    public static final long RULE_VALID_PROTOCOL = 0x4;
    public static final long RULE_VALID_SUBCLASS = 0x2;
    public static final long RULE_VALID_DEVICECLASS = 0x1;

    /**
     * Command identifiers fall in separate numeric groups: 0 to 2 for binding, 16 to 19 for device
     * announcement, 31 to 39 for URB traffic, and 48 to 56 for endpoint, device and supportability
     * control. Each value must stay unique across all groups.
     */
    public static final int CMD_BIND_REQUEST_H2C = 0;
    public static final int CMD_BIND_RESPONSE_C2H = 1;
    public static final int CMD_BIND_COMMIT_H2C = 2;
    public static final int CMD_URB_STATUS_C2H = 31;
    public static final int CMD_URB_RESPONSE_C2H = 32;
    public static final int CMD_GET_STRING_H2C = 33;
    public static final int CMD_SELECT_CONFIGURATION_H2C = 34;
    public static final int CMD_SELECT_INTERFACE_H2C = 35;
    public static final int CMD_SEND_URB_CONTROL_H2C = 36;
    public static final int CMD_SEND_URB_BULK_H2C = 37;
    public static final int CMD_SEND_URB_INTERRUPT_H2C = 38;
    public static final int CMD_SEND_URB_ISOCHRONOUS_H2C = 39;
    public static final int CMD_URB_CANCEL_H2C = 48;
    public static final int CMD_RESET_ENDPOINT_H2C = 49;
    public static final int CMD_CLEAR_HALT_AND_RESET_ENDPOINT_H2C = 50;
    public static final int CMD_RESET_DEVICE_H2C = 51;
    public static final int CMD_STOP_DEVICE_C2H = 52;
    public static final int CMD_STOP_DEVICE_RESPONSE_H2C = 53;
    public static final int CMD_DEVICE_GONE_C2H = 54;
    public static final int CMD_SUPPORTABILITY_REQ_H2C = 55;
    public static final int CMD_SUPPORTABILITY_RES_C2H = 56;

    public static final int CMD_ANNOUNCE_DEVICE_C2H = 16;
    public static final int CMD_ANNOUNCE_DEVICE_VETOED_C2H = 17;
    public static final int CMD_ACCEPT_DEVICE_H2C = 18;
    public static final int CMD_REJECT_DEVICE_H2C = 19;

    /**
     * Every packet starts with a 7-byte header, so a response packet is 7 + 10 = 17 bytes.
     */
    public static final int SIZEOF_PACKET_HEADER = 7;
    public static final int SIZEOF_RESPONSE_PACKET = SIZEOF_PACKET_HEADER + 10;
    public static final int SIZEOF_CAPABILITY_HEADER = 4;

    /**
     * The low three bits of the URB flags carry the speed; flags & 0x7 yields 0, 1 or 2 for low,
     * full or high speed.
     */
    public static final int URB_SPEED_MASK = 0x7;
    public static final int URB_LOW_SPEED = 0;
    public static final int URB_FULL_SPEED = 1;
    public static final int URB_HIGH_SPEED = 2;
    public static final int URB_DEFAULT_PIPE = 4;
    public static final int URB_HUB_SELF_POWERED = 8;


    /**
     * Feature selectors as used by the standard USB CLEAR_FEATURE and SET_FEATURE requests.
     */
    public static final int FEATURESELECTOR_ENDPOINT_HALT = 0;
    public static final int FEATURESELECTOR_DEVICE_REMOTE_WAKEUP = 1;
    public static final int FEATURESELECTOR_TEST_MODE = 2;

    public static final int URB_SHORT_OK = 2;
    public static final int URB_START_TRANSFER_ASAP = 8;
    public static final int URB_DIRECTION_IN = 1;
    /**
     * 0x4000 is 16384 bytes, four times the 4096-byte USB_CHUNK_SIZE; the two URB type values
     * follow the Linux usbdevfs numbering.
     */
    public static final int MAX_USBDEVFS_BUFFER = 0x4000;
    public static final int USBDEVFS_URB_TYPE_INTERRUPT = 0x1;
    public static final int USBDEVFS_URB_TYPE_BULK = 0x3;

    public static final int USB_CHUNK_SIZE = 4096;

    /**
     * Recipient values as found in the low bits of a setup packet's request type.
     */
    public static final int USB_RECIP_INTERFACE = 1;
    public static final int USB_RECIP_ENDPOINT = 2;

    /**
     * These masks split a standard bmRequestType byte: for 0xA1, & 0x80 gives 0x80 (device to
     * host), & 0x60 gives 0x20 (class request), and & 0x1F gives 1, matching USB_RECIP_INTERFACE.
     */
    public static final int TYPE_MASK = 0x60;
    public static final int RECIPEINT_MASK = 0x1F;
    public static final int DIRECTION_MASK = 0x80;
    public static final int DEFAULT_IN_SIZE = 256;

    /**
     * Two bytes precede each variable-length section.
     */
    public static final int SIZE_OF_VAR_HEADER = 2;

    /**
     * Standard USB request codes; SET_ISOCH_DELAY is 49 as defined for USB 3.
     */
    public static final int USBREQUEST_GET_STATUS = 0;
    public static final int USBREQUEST_CLEAR_FEATURE = 1;
    public static final int USBREQUEST_SET_FEATURE = 3;
    public static final int USBREQUEST_SET_ADDRESS = 4;
    public static final int USBREQUEST_GET_DESCRIPTOR = 6;
    public static final int USBREQUEST_SET_DESCRIPTOR = 7;
    public static final int USBREQUEST_GET_CONFIGURATION = 8;
    public static final int USBREQUEST_SET_CONFIGURATION = 9;
    public static final int USBREQUEST_GET_INTERFACE = 10;
    public static final int USBREQUEST_SET_INTERFACE = 11;
    public static final int USBREQUEST_SYNC_FRAME = 12;
    public static final int USBREQUEST_SET_ISOCH_DELAY = 49;


    /**
     * Standard USB descriptor type codes, declared as byte so they compare directly with the type
     * byte inside a raw descriptor.
     */
    public static final byte DESCRIPTORTYPE_DEVICE = 1;
    public static final byte DESCRIPTORTYPE_CONFIG = 2;
    public static final byte DESCRIPTORTYPE_STRING = 3;
    public static final byte DESCRIPTORTYPE_INTERFACE = 4;
    public static final byte DESCRIPTORTYPE_ENDPOINT = 5;
    public static final byte DESCRIPTORTYPE_DEVICE_QUALIFIER = 6;
    public static final byte DESCRIPTORTYPE_OTHER_SPEED_CONFIGURATION = 7;
    public static final byte DESCRIPTORTYPE_INTERFACE_POWER1 = 8;
    public static final byte DESCRIPTORTYPE_CAPABILITY = 16;

    /**
     * Stages advance from 1 to 4 as the device, configuration and string descriptors are gathered,
     * with -1 marking an error.
     */
    public static final int DEV_STAGE_ERROR = -1;
    public static final int DEV_STAGE_DEV = 1;
    public static final int DEV_STAGE_CONFIG = 2;
    public static final int DEV_STAGE_STR = 3;
    public static final int DEV_STAGE_COMPLETE = 4;

    /**
     * Standard lengths in bytes of an interface descriptor and an endpoint descriptor, used to
     * step through a configuration descriptor.
     */
    public static final int SIZE_INTERFACE_DESCRIPTOR = 9;
    public static final int SIZE_ENDPOINT_DESCRIPTOR = 7;

    public static final int TABLET_WIDTH = 600;

    // USB Executor
    public static final int USBEXECUTOR_SHUTDOWN_TIMEOUT_IN_SECONDS = 10;

    // USB Status Codes
    public static final int URB_STATUS_SUCCESS = 0;
    /**
     * Non-zero statuses describe how a URB ended; -1 is the generic failure outside the 0 to 6
     * range.
     */
    public static final int URB_STATUS_CANCELLED = 1;
    public static final int URB_STATUS_STALLED = 2;
    public static final int URB_STATUS_GONE = 3;
    public static final int URB_STATUS_IN_USE = 4;
    public static final int URB_STATUS_BABBLE = 5;
    public static final int URB_STATUS_ISO_REQUEST_FAILED = 6;
    public static final int URB_STATUS_FAILED = -1;

    /**
     * Field names of a version 1 device rule; each name maps to one of the RULE_VALID bits above,
     * and hostNotSupported maps to RULE_HOST_NOT_SUPPORTED.
     */
    public static final String USB_RULE_V1_VENDOR = "vendor";
    public static final String USB_RULE_V1_PRODUCT = "product";
    public static final String USB_RULE_V1_PROTOCOL = "protocol";
    public static final String USB_RULE_V1_FLAGS = "flags";
    public static final String USB_RULE_V1_ALLOW = "allow";
    public static final String USB_RULE_V1_SUB_CLASS = "subclass";
    public static final String USB_RULE_V1_DEVICE_CLASS = "class";
    public static final String USB_RULE_V1_NOT_SUPPORTED = "hostNotSupported";
    public static final String USB_RULE_V1_RELEASE = "release";

    /**
     * String keys for device lists, device attributes and settings exchanged by the USB code;
     * KEY_INTERFACE_CLASS and USB_RULE_V1_DEVICE_CLASS share the text "class", as do the subclass,
     * protocol and release pairs.
     */
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_DEVICE_LIST = "deviceList";
    public static final String KEY_REDIRECTION_STATE = "redirectionState";
    public static final String KEY_IS_DENIED = "isDenied";
    public static final String KEY_VID="vid";
    public static final String KEY_PID="pid";
    public static final String KEY_DEVICE_TYPE="deviceType";
    public static final String KEY_INTERFACE_CLASS="class";
    public static final String KEY_INTERFACE_SUBCLASS="subclass";
    public static final String KEY_INTERFACE_PROTOCOL="protocol";
    public static final String KEY_DISPLAY_NAME="displayName";
    public static final String KEY_RELEASE="release";
    public static final String KEY_INTERFACES="interfaces";
    public static final String KEY_INTERFACE_NUM="interfaceNum";
    public static final String KEY_CONNECT_NEW_SETTING="connectNewSetting";
    public static final String KEY_CONNECT_EXISTING_SETTING="connectExistingSetting";
    public static final String KEY_CLIENT_DEFAULT_DEVICE_RULES="clientDefaultDeviceRules";
    public static final String KEY_DENIED_RULE="denyRule";
    /**
     * Keys for the version 1 rule set and the flag marking whether version 2 rules are enabled.
     */
    public static final String KEY_DDC_RULES_V1="ddcRulesV1";
    public static final String KEY_DDC_RULES_V2_ENABLED="ddcRulesV2Enabled";
    public static final String KEY_ERROR = "Error";
    public static final String KEY_WARNING = "Warning";
}
