/*
 * Collects Resource objects in insertion order and can log them; getResources returns the internal
 * list itself, so changes a caller makes to it show up here.
 */
package app.cache;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class PnaResourceDocument {

	private ArrayList resources = new ArrayList();

	public void addResource( Resource r )
	{
		resources.add(r);
	}

	public void logResources()
	{
		AppLogger.warn("PNAResDoc", "Count: " + resources.size());

		// The raw list is cast to ArrayList<Resource>, so a non-Resource element added through
		// getResources makes this loop throw ClassCastException.
		for (Resource res : (ArrayList<Resource>)resources)
		{
			AppLogger.warn("PNAResDoc", res.toString());
		}
	}

	/*
	 * GETTERS
	 */
	public List getResources() {
		return this.resources;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("PNAResourceDocument{");
		builder.append('\n');

		builder.append("Resources Count:");
		builder.append(resources.size());
		builder.append( '\n').append('\n').append('}').append('\n');

		return builder.toString();
	}
}
