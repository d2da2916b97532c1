/*
 * Holds a device state and an app state decoded from integer codes, and both start as Unknown.
 * Each enum's fromInt maps the codes 0, 1 and 2 to its first three constants through explicit
 * cases and maps every other value to Unknown. Decoding therefore does not depend on the
 * constants' ordinals, and reordering them would not change it.
 */
package com.pelvaro.client.deliveryservices.devicemanagement;

public class DeviceAndAppStateResult
    {
        public enum DeviceState
            {
                Wipe, Lock, OK, Unknown;

                /**
                 * For example, fromInt(1) gives Lock, and fromInt(3) or fromInt(-1) gives Unknown.
                 */
                public static DeviceState fromInt(int x)
                    {
                        DeviceState ret = Unknown;
                        switch (x)
                            {
                                case 0:
                                    ret = Wipe;
                                    break;
                                case 1:
                                    ret = Lock;
                                    break;
                                case 2:
                                    ret = OK;
                                    break;
                                default:
                                    ret = Unknown;
                                    break;
                            }
                        return ret;
                    }
            }

        public enum AppState
            {
                Enable, Disabled, NotFound, Unknown;

                /**
                 * Maps 0 to Enable, 1 to Disabled and 2 to NotFound; any other code, such as 7,
                 * gives Unknown.
                 */
                public static AppState fromInt(int x)
                    {
                        AppState ret = Unknown;
                        switch (x)
                            {
                                case 0:
                                    ret = Enable;
                                    break;
                                case 1:
                                    ret = Disabled;
                                    break;
                                case 2:
                                    ret = NotFound;
                                    break;
                                default:
                                    ret = Unknown;
                                    break;
                            }
                        return ret;
                    }
            }

        public DeviceState deviceState;
        public AppState appState;

        /**
         * Until a decoded value is assigned, both fields read Unknown, the same as an unrecognised
         * code.
         */
        public DeviceAndAppStateResult()
            {
                deviceState = DeviceState.Unknown;
                appState = AppState.Unknown;
            }
    }
