/*
 * Mutable holder for the endpoint URLs and the single annotated service taken from a discovery
 * response; every field starts null and is filled through setters in any order. toString always
 * prints the auth and endpoint URLs, then prints the service and each other URL only when it is
 * set.
 */
package app.cache;

import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.net.URL;

public class DiscoveryDocument {

	private URL authEndPointUrl;
	private URL endPointUrl;
	private URL mapUrl;
	private URL logoutUrl;
	private URL tokenUrl;
	private URL sessionUrl;

	private AnnotatedService mService = null;

	public URL getAuthEndPointUrl() {
		return authEndPointUrl;
	}

	public URL getMapUrl() {
		return mapUrl;
	}

	public URL getEndPointUrl() {
		return endPointUrl;
	}

	public URL getLogoutUrl() {
		return logoutUrl;
	}

	public URL getTokenUrl() {
		return tokenUrl;
	}

	public AnnotatedService getService() {
		return mService;
	}

	public URL getSessionUrl() {
		return sessionUrl;
	}
	/*
	* SETTERS
	 */
	public void setAuthEndPointUrl(URL authEndPointUrl) {
		this.authEndPointUrl = authEndPointUrl;
	}

	public void setMapUrl(URL mapUrl) {
		this.mapUrl = mapUrl;
	}

	public void setEndPointUrl(URL endPointUrl) {
		this.endPointUrl = endPointUrl;
	}

	public void setLogoutUrl(URL logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public void setTokenUrl(URL tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public void setService(AnnotatedService service) {
		// A second call logs a severe message but still replaces the earlier service; the call is
		// never refused.
		if(mService!=null)
		 AppLogger.severe( "DiscoveryDoc", "Discovery document cannot have more than one service" );

		this.mService = service;
	}

	public void setSessionUrl(URL sessionUrl) {
		this.sessionUrl = sessionUrl;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("DiscoveryDocument{\n");
		builder.append("mAuthEndPointUrl=");
		builder.append(authEndPointUrl);
		builder.append(", mEndPointUrl=");
		builder.append(endPointUrl);
		builder.append("\n");

		// Optional parts are appended bare, without labels, so the output shows their values but
		// not which field each one came from.
		if (mService != null) {
			builder.append(mService.toString());
		}

		if (mapUrl != null) {
			builder.append( mapUrl);
			builder.append("\n");
		}

		if (logoutUrl != null) {
			builder.append(logoutUrl);
			builder.append("\n");
		}

		if (tokenUrl != null) {
			builder.append(tokenUrl);
			builder.append("\n");
		}

		if (sessionUrl != null) {
			builder.append(sessionUrl);
			builder.append("\n");
		}

		// The text ends with a blank line, then the closing brace and a newline.
		builder.append("\n");
		builder.append('}');
		builder.append("\n");

		return builder.toString();
	}
}
