package com.pelvaro.client.deliveryservices.devicemanagement;

/**
 *  Signals that a profile is not managed.
 */
public class ProfileNotManagedException extends Exception
    {
        /**
         * Fixed serial version, so serialized instances stay compatible while this value is
         * unchanged.
         */
        private static final long serialVersionUID = 672944047662164315L;
    }
