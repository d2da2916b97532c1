package com.pelvaro.auth.impl;

import java.util.Date;

/***
 * This provides the current date time. 
 */
public interface DateProvider
{
	/**
	 * Returns the current date and time.
	 */
	Date getCurrentDateTime();
}
