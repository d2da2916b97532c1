package com.pelvaro.client.Receiver.util;

import com.pelvaro.client.Receiver.contracts.StorePolicy;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Helper class that notifies GSON about the type we are interested in, it type
 * erases.
 */
class StorePolicyListToken extends TypeToken<List<StorePolicy>> {
}
