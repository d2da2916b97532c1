/*
 * Bundles an address to validate with a Context and Handler in public fields, which the
 * constructor sets and any caller can later change.
 */
package com.pelvaro.client.validator;

import android.content.Context;
import android.os.Handler;

/**
 * Parameters for validating a server address.
 */
public class ValidatorParams {
	public ValidatorParams(String address, Context context, Handler handler){
		this.context = context;
		this.handler = handler;
		this.address = address;
	}
	public Context context;
	public Handler handler;
	public String address;
}
