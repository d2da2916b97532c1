package com.pelvaro.client.module;

import com.pelvaro.hdx.client.capability.CapabilityList;

import java.util.Date;

/**
   Base type of the HDX code modules.
 */
public abstract class ICAModule
{

	/**
	   IDs for the different classes of ICA modules.
	 */
	public static final int USER_INTERFACE = 0x00;
	/**
	 * Module class IDs returned by getModuleClass.
	 */
	public static final int USER_INTERFACE_EXT = 0x01;
	public static final int WINSTATION_DRIVER = 0x02;
	public static final int VIRTUAL_DRIVER = 0x03;
	public static final int PROTOCOL_DRIVER = 0x04;
	public static final int TRANSPORT_DRIVER = 0x05;
	public static final int NAME_RESOLVER = 0x06;
	public static final int NAME_ENUMERATOR = 0x07;
	public static final int SCRIPTING = 0x08;
	
	/**
	   IDs for different Text encoding modes.
	 */
	public static final int ANSI_ASCII_ENCODING = 0x00;
	/**
	 * Encoding mode IDs.
	 */
	public static final int UNICODE_ENCODING = 0x01;
	
	/**
	   The parameters of this module.
	 */
	private final ModuleParameters params;
	
	/**
	   Constructs a new ICAModule instance given
	   a set of mandatory dll parameters.
	   @param params The parameters.
	 */
	ICAModule(final ModuleParameters params)
	{
		this.params = params;
	}
	
	/**
	   @return A list of capabilities supported by the HDX
	   module; null if we don't support any capabilities.
	 */
	public CapabilityList getCapabilityList()
	{
	    // Returning null means no capabilities; callers must check for null.
	    return null;
	}
	
	/**
	   @return The display name of this module.
	 */
	public final String getDisplayName()
	{
		return this.params.displayName;
	}
	
	/**
	   Returns the name of the host library this module
	   depends on.
	   @return The host module name or null.
	 */
	public String getHostModuleName()
	{
		return this.params.hostModuleName;
	}
	
	/**
	   @return One of: {@link #USER_INTERFACE}, {@link #USER_INTERFACE_EXT}, {@link #WINSTATION_DRIVER}, 
	   {@link #VIRTUAL_DRIVER}, {@link #PROTOCOL_DRIVER}, {@link #TRANSPORT_DRIVER}, {@link #NAME_RESOLVER},
	   {@link #NAME_ENUMERATOR} and {@link #SCRIPTING}
	 */
	public final int getModuleClass()
	{
		return this.params.moduleClass;
	}
	
	/**
	 * @return The date of this dll module.
	 */
	public final Date getModuleDate()
	{
		return this.params.moduleDate;
	}
	
	/**
	 * @return The name of this dll module.
	 */
	public String getModuleName()
	{
		// An explicit module name takes precedence over the class name.
		final String name = this.params.moduleName;
		if (name != null) return name;
		
		String className = this.getClass().getName();
		
		// remove package name
		int i = className.lastIndexOf('.');
		// Checking i > 0 keeps names without a package as they are; for example, "a.b.Foo" becomes
		// "Foo.class".
		if (i > 0)
		{
			className = className.substring(i + 1);
		}
		
		return className + ".class";
	}
	
	/**
	 * @return The size of this dll image file.
	 */
	public final int getModuleSize()
	{
		return this.params.moduleSize;
	}
	
	/**
	   @return The high version number of this code module.
	 */
	public final int getVersionH()
	{
		// Comes from params.maxVersion.
		return this.params.maxVersion;
	}
	
	/**
	   @return The low version number of this code module.
	 */
	public final int getVersionL()
	{
		return this.params.minVersion;
	}
	
	/**
	   Set the list of capabilities supported by this module.
	   
	   @param capabilities List of new module capabilities.
	 */
	public void setCapabilityList(CapabilityList capabilities)
	{
	    // Does nothing here; capabilities are kept only by subclasses that override it.
	    return;
	}
}
