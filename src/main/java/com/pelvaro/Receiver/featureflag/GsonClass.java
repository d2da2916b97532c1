/*
 * A base class whose toString serializes the fields of the runtime subclass to JSON with Gson.
 */
package com.pelvaro.Receiver.featureflag;

import com.google.gson.Gson;

public class GsonClass {
    public GsonClass(){}

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this, getClass());
    }
}
