/*
 * Factory that returns a new NetworkLocationManager on every call, so each tracker keeps its own
 * location and beacon lists while sharing the given context and auth service.
 */
package network.location;

import android.content.Context;

import citrix.auth.api.AuthService;

public class DefaultLocationTrackerFactory implements LocationTrackerFactory
{
	private AuthService dependencies;
	private Context context;

	public DefaultLocationTrackerFactory(Context context, AuthService dependencies) {
		this.dependencies = dependencies;
		this.context = context;
	}

	public LocationTracker createTracker()
	{
		return new NetworkLocationManager(context, dependencies);
	}
}
