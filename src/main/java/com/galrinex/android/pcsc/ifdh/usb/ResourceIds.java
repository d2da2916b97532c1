/*
 * Groups resource identifier fields by resource kind into nested classes; each field is a
 * non-final public static int, so it reads 0 unless something assigns it.
 */
package com.galrinex.android.pcsc.ifdh.usb;

/** Resource ids used by the library */

public final class ResourceIds {
	/**
	 * Private constructors here and in each nested class prevent instantiation, leaving these
	 * classes as plain namespaces for their static fields.
	 */
	private ResourceIds() { }
	
	public static final class xml {
		private xml() {}
		public static int device_filter_usb;
	}
	public static final class drawable {	
		private drawable() {}
		public static int ic_launcher;
	}

	public static final class layout {	
		private layout() {}
		public static int main;

	}

	public static final class string {	
		private string() {}
		public static int app_name;
		public static int hello;

	}
	
	public static final class style {
		private style() {}
		
		public static int AppTheme;
		public static int Theme_Transparent;
		public static int AppBaseTheme;

	}
}
