/*
 * Holds a tab's title, icon and the activity class started as its content; fields are set only in
 * the constructor.
 */
package com.galrinex.android.credential.library;

import android.graphics.drawable.Drawable;

public class TabInfo
{
	private String title;
	private Drawable icon;
	private Class<?> clazz;

	public TabInfo(String title, Drawable icon, Class<?> clazz)
	{
		this.title = title;
		this.icon = icon;
		this.clazz = clazz;
	}

	public Class<?> clazz()
	{
		return this.clazz;
	}
	
	public Drawable icon()
	{
		return this.icon;
	}
	
	public String title()
	{
		return this.title;
	}
}
