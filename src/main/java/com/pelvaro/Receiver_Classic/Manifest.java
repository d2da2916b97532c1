package com.pelvaro.Receiver_Classic;

/**  Provides nested classes for each data type used for defining permission in the {@code AndroidManifest.xml} file. */
public final class Manifest {
	/** Permission objects. */
	public static final class permission {
		/**
		 * Permission name strings that must match those declared in the manifest.
		 */
		public static final String ACCESS_DATA = "com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider.ACCESS_DATA";
		public static final String terminate_session = "com.pelvaro.hdxsdk.terminate_session";
	}
	/** Permission Group objects. */
	public static final class permission_group {
		public static final String HDX_PERMISSIONS = "com.pelvaro.hdx.HDX_PERMISSIONS";
	}
}
