/*
 * Builds an EndPointDocument from an "endpoints" XML root, one EndPoint per endpoint element. An
 * element is kept only if it has a non-blank id attribute and a url child; any element failing
 * either check is logged and left out. A kept endpoint is keyed by EndPoint.EPID.fromString of its
 * raw id. Its capability set, when one was present, is attached before it is added to the
 * document.
 */
package app.parse;

import com.pelvaro.client.Receiver.repository.stores.documents.EndPoint;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EndPointDocumentParser extends BaseParser implements DocumentParser {

	private EndPointDocument endPoints;

	public EndPointDocumentParser(XmlPullParser parser) {
		super(parser);
	}

	private void parseEndpoint(EndPointDocument document) throws IOException,
			XmlPullParserException {
		EndPoint ep = null;

		// Required
		parser.require(XmlPullParser.START_TAG, namespace, "endpoint");

		URL url = null;
		String id = parser.getAttributeValue(namespace, "id");

		// An id that is null, empty or only whitespace drops the endpoint.
		if (id == null || id.trim().isEmpty()) {
			AppLogger.info("EndPointDocumentParser", "ID cannot be null");
			return;
		}

		// Remains null when there is no capabilities child, so addCapabilities is only called when
		// one was read.
		Set<String> capabilities = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			// url and capabilities are matched in any case. If url appears twice, the later value
			// wins.
			if (name.equalsIgnoreCase("url")) {
				String link = parser.nextText();
				url = UrlUtil.toUrl(link);
			} else if (name.equalsIgnoreCase("capabilities")) {
				capabilities = parseCapabilities();
			} else {
				skipElement();
			}
		}

		if(url != null) {
			EndPoint.EPID epid = EndPoint.EPID.fromString(id);
			ep = new EndPoint(id, url);
			if (capabilities != null) {
				ep.addCapabilities(capabilities);
			}
			document.addEndPoint(epid, ep);
		} else {
			AppLogger.info(
					"EndPointDocumentParser",
					"Skipping endpoint, URL cannot be null for endpoint document for id : "
							+ id);
		}

	}

	private Set<String> parseCapabilities() throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "capabilities");
		// A HashSet collapses duplicates and does not keep order, so capability texts "a", "b",
		// "a" yield the set {a, b}.
		Set<String> capabilities = new HashSet<String>();
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String tag = parser.getName();
			if (tag.equalsIgnoreCase("capability")) {
				String c = parser.nextText();
				if (c != null) {
					capabilities.add(c);
				}
			} else {
				skipElement();
			}
		}
		return capabilities;
	}

	@Override
	protected void parseDocument() throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "endpoints");

		endPoints = new EndPointDocument();

		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			if (name.equalsIgnoreCase("endpoint")) {
				parseEndpoint(endPoints);
			} else {
				skipElement();
			}
		}
	}

	@Override
	public EndPointDocument generate() {
		return endPoints;
	}
}
