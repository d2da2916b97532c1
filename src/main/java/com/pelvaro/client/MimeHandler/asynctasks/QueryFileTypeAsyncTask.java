/*
 * Classifies an incoming content Uri by its MIME type, then loads or checks its content into a
 * QueryFileTypeResult that is handed to a completion callback. doInBackground asks findFileType
 * for a type, and findFileType relies on isServiceRecord to parse the content as XML and tell
 * service records apart from other XML. One branch per type then fills the result:
 * parseServiceRecord builds a store parser, the ICA branch reads and checks ICA text or a supplied
 * InMemoryICAFile, and the RSA branch copies the content into a cache temp file. Any failed check
 * downgrades the type to FileTypeUnknown, and onPostExecute passes the finished result to the
 * callback given at construction.
 */
package com.pelvaro.client.MimeHandler.asynctasks;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.MimeHandler.asynctasks.params.QueryFileTypeParams;
import com.pelvaro.client.MimeHandler.asynctasks.results.QueryFileTypeResult;
import com.pelvaro.client.Util;
import com.pelvaro.client.deliveryservices.servicerecord.parser.ServiceRecordParser;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.IcaFileFactory;
import com.pelvaro.client.pnagent.InMemoryICAFile;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.util.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class QueryFileTypeAsyncTask extends IAsyncTask.DefaultDelegate<QueryFileTypeParams,Void,QueryFileTypeResult> {
	private static final String TAG = "QueryFileTypeAsyncTask";
	
	public static final String SERVICES_TAG = "Services";
	public static final String DISCOVERY_TAG = "Discovery";
	
	public static final String SERVICES_XMLNS_ATTR = "xmlns";
	public static final String SERVICES_XMLNS_VALUE = "http://www.pelvaro.com/ServiceRecord";

	/**
	 * Receives every result from onPostExecute. It is set once in the constructor and called
	 * without a null check, so it must not be null.
	 */
	private QueryFileTaskCompletionCallback m_completionCallback;
	
	public QueryFileTypeAsyncTask(QueryFileTaskCompletionCallback completionCallback) {
		m_completionCallback = completionCallback;
	}
	
	/* Helper method to read the contents of the uri into a string */
	private static String createICAFile(ContentResolver contentResolver, Uri contentStr) {
		// Starts empty, so a failed open or read returns an empty string rather than null and
		// leaves validation to the caller.
		String icaFile = "";
		InputStream stream = null;
		
		try {
			stream = CtxIoUtils.ensureNonNull(contentResolver.openInputStream(contentStr), "Failed to open stream "+contentStr.toString());
			icaFile = IcaFileFactory.createICAFileFromStream(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// stream is still null when opening fails, so only a stream that was actually opened is
		// handed to closeInputStream.
		if(stream != null) {
			Util.closeInputStream(stream);
		}
		
		return icaFile;
	}
	
	@Override
	public QueryFileTypeResult doInBackground(IAsyncTask<QueryFileTypeParams, Void, QueryFileTypeResult> asyncTask,
			QueryFileTypeParams... params) {
		// Only the first params element is read; any further elements are ignored.
		QueryFileTypeParams qfParams = params[0];

		QueryFileTypeResult qfResult = new QueryFileTypeResult();
		qfResult.fileType = findFileType(qfParams.mimeType, qfParams.contentString, qfParams.contentResolver);
		
		// If it's a service record file type, get a service record parser out of it.
		if(qfResult.fileType == FileType.FileTypeServiceRecord) {
			qfResult.serviceRecordParser = parseServiceRecord(qfParams.contentResolver, qfParams.contentString);
			
			// A parse failure gives a null parser, and a record without stores is treated the same
			// way. Both downgrade to FileTypeUnknown, so a service-record result always carries a
			// parser with at least one store.
			if(qfResult.serviceRecordParser == null || qfResult.serviceRecordParser.m_stores == null
					|| qfResult.serviceRecordParser.m_stores.isEmpty()) {
				Log.e(TAG, "No stores found in service record - error");
				qfResult.fileType = FileType.FileTypeUnknown;
				qfResult.serviceRecordParser = null;
			}
		} else if(qfResult.fileType == FileType.FileTypeICA) {
			// The Uri takes precedence over a caller-supplied ICA string. If both are null,
			// icaFile stays null.
			if(qfParams.contentString != null) {
				qfResult.icaFile = createICAFile(qfParams.contentResolver, qfParams.contentString);
			}
			else if(qfParams.icaFile != null) {
				qfResult.icaFile = qfParams.icaFile;
			}

			// Without a prebuilt InMemoryICAFile, the text itself must pass the WfClient section
			// check. With one, the object's own flag decides and the text is not checked here.
			if(qfParams.inMemoryIcaFile == null) {
				if(qfResult.icaFile == null || !IcaFileFactory.icaFileContainsWfClientSection(qfResult.icaFile)) {
					Log.e(TAG, "Invalid ICA file received");
					qfResult.icaFile = null;
					qfResult.fileType = FileType.FileTypeUnknown;
				}
			}
			else {
				if(qfParams.inMemoryIcaFile.bWfClientSectionSeen() == false) {
					Log.e(TAG, "Invalid InMemoryICAFile file received");
					qfResult.icaFile = null;
					qfResult.inMemoryICAFile = null;
					qfResult.fileType = FileType.FileTypeUnknown;
				}
			}
			
			// Text that survived validation is parsed again and replaces any supplied
			// InMemoryICAFile. For example, a Uri plus a valid in-memory file still yields a new
			// object built from the Uri content, and only such a newly built object gets the
			// smart-card flag.
			if(qfResult.icaFile != null) {
				try {
					qfResult.inMemoryICAFile = InMemoryICAFile.createFromString(qfResult.icaFile);
				} catch (IOException e) {
					Log.e(TAG, "Invalid ICA file received - unable to parse");
					qfResult.icaFile = null;
					qfResult.inMemoryICAFile = null;
					qfResult.fileType = FileType.FileTypeUnknown;
				}
				
				if(qfResult.inMemoryICAFile != null) {
					qfResult.inMemoryICAFile.setSmartCardServiceDetected(qfParams.smartcardServiceDetected);
				}
			}
			else if (qfParams.inMemoryIcaFile != null) {
				qfResult.inMemoryICAFile = qfParams.inMemoryIcaFile;
			}
		} else if(qfResult.fileType == FileType.FileTypeRSA) {
			// Collects the autoClose actions for the output and input streams. It is run in
			// finally whether or not the copy succeeds.
			Runnable cleanup = null;
			try {
				// The token is copied into a uniquely named file in the app cache directory, which
				// is why the params need a Context. xmllocation then points at that file rather
				// than at the original Uri.
				File tmpFile = File.createTempFile("rsasoftoken", ".sdtid", qfParams.context.getCacheDir());
				
				FileOutputStream fos = new FileOutputStream(tmpFile);
				cleanup = Util.autoClose(fos, TAG, tmpFile.getName(), cleanup);
				
				InputStream in = CtxIoUtils.ensureNonNull(qfParams.contentResolver.openInputStream(qfParams.contentString), "Failed to open stream");
				cleanup = Util.autoClose(in, TAG, qfParams.contentString.toString(), cleanup);
				
				CtxIoUtils.copy(in, fos);
				
				qfResult.xmllocation = Uri.fromFile(tmpFile);
			} catch (IOException e) {
				Log.e(TAG, "Invalid file received");
				qfResult.fileType = FileType.FileTypeUnknown;
			}
			finally {
				if(cleanup != null)
					cleanup.run();
			}
		}
		
		// If the file was valid, set the content string.
		if(qfResult.fileType != FileType.FileTypeUnknown
				&& qfResult.fileType != FileType.FileTypeInvalidXml) {
			// The original Uri is reported only for accepted types, so a downgraded result carries
			// no content location.
			qfResult.contentLocation = qfParams.contentString;
		}
		
		return qfResult;
	}

	/**
	 * Maps MIME strings to types. application/cr is a service record only if the XML check passes,
	 * and Unknown otherwise. application/sdtid is always RSA. text/xml is a service record when it
	 * passes the check and RSA otherwise. application/x-ica is ICA, and anything else stays
	 * Unknown. Malformed XML in either checked case becomes FileTypeInvalidXml, because
	 * isServiceRecord lets SAXException through.
	 */
	private FileType findFileType(String mimeString, Uri contentUri, ContentResolver contentResolver) {
		FileType retVal = FileType.FileTypeUnknown;
		
		try
		{
			// We "try" to determine the file type based on the mime type string
			// and based on if the file has the correct expected xml tags.
			if(mimeString.equals("application/cr")) {
				// This may be a service record
				if(isServiceRecord(contentUri, contentResolver)) {
					retVal = FileType.FileTypeServiceRecord;
				}
			} else if(mimeString.equals("application/sdtid")) {
				// This is most likely a soft rsa token
				retVal = FileType.FileTypeRSA;
			} else if(mimeString.equals("text/xml")) {
				// A text/xml file that doesn't match the service record format
				// is assumed to be an RSA soft token
				if(isServiceRecord(contentUri, contentResolver))
				{
					retVal = FileType.FileTypeServiceRecord;
				}
				else
				{
					retVal = FileType.FileTypeRSA;
				}
			} else if(mimeString.equals("application/x-ica"))
			{
				// This may be an ica file
				retVal = FileType.FileTypeICA;
			}
		} catch (SAXException e) {
			// Catch these and return the invalid xml error
			Log.e(TAG,"Caught SAXException - this is not valid XML");
			retVal = FileType.FileTypeInvalidXml;
		}
		
		return retVal;
	}

	/**
	 * Only the first element in the list is examined. It counts when its xmlns attribute exactly
	 * equals the service-record namespace constant; later elements with the same tag are ignored,
	 * and a null or empty list gives false.
	 */
	private static boolean nodeMatchesServiceRecordNamespace(
			NodeList srcNodeList) {
		boolean bResult = false;
		if (srcNodeList != null)
		{
			Node n = srcNodeList.item(0);
			if(n!= null && n.getAttributes() != null)
			{
				Node xmlnsNode = n.getAttributes().getNamedItem(SERVICES_XMLNS_ATTR);
				if(xmlnsNode != null && xmlnsNode.getNodeValue().equals(SERVICES_XMLNS_VALUE)) 
				{
					bResult = true;
				}
			}
		}
		return bResult;
	}
	
	/**
	 * Open and parser-configuration errors are swallowed and give false, but a SAXException
	 * propagates so that findFileType can report invalid XML instead of a wrong type. Services is
	 * tried before Discovery, and either one in the namespace is enough.
	 */
	private static boolean isServiceRecord(Uri contentUri, ContentResolver contentResolver) throws SAXException  {
		FileType result = FileType.FileTypeUnknown;

		Runnable cleanup = null;
		try {
			InputStream inputStream = CtxIoUtils.ensureNonNull(contentResolver.openInputStream(contentUri), "Failed to open stream "+contentUri.toString());
			cleanup = Util.autoClose(inputStream, TAG, contentUri.toString(), cleanup);
			
			// Read through the xml file and see if it has a "Services" or "Discovery" element
			// in the service record namespace
			Document document = XmlUtils.readXml(inputStream);
			
			NodeList list = document.getElementsByTagName(SERVICES_TAG);
			if(nodeMatchesServiceRecordNamespace(list)) {
				result = FileType.FileTypeServiceRecord;
			} else {
				list = document.getElementsByTagName(DISCOVERY_TAG);
				if(nodeMatchesServiceRecordNamespace(list)) {
					result = FileType.FileTypeServiceRecord;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		finally {
			if(cleanup != null)
				cleanup.run();
		}

		return result == FileType.FileTypeServiceRecord;
	}

	@Override
	public void onPostExecute(IAsyncTask<QueryFileTypeParams, Void, QueryFileTypeResult> asyncTask,
			QueryFileTypeResult result) {
		
		// Forwards the result unchanged, so the callback alone decides how to handle an Unknown or
		// InvalidXml type.
		m_completionCallback.onQueryFileTaskComplete(result);
	}
	
	/**
	 * Opens the Uri again rather than reusing the stream isServiceRecord read. Every listed
	 * exception is printed and yields null, which doInBackground turns into FileTypeUnknown.
	 */
	private ServiceRecordParser parseServiceRecord(ContentResolver contentResolver, Uri contentUri) {
		ServiceRecordParser parser = null;
		Runnable cleanup = null;
		try {
			InputStream inputStream = CtxIoUtils.ensureNonNull(contentResolver.openInputStream(contentUri),
					"Failed to open stream " + contentUri.toString());
			cleanup = Util.autoClose(inputStream, TAG, contentUri.toString(), cleanup);

			parser = ServiceRecordParser.createFromStream(inputStream);

		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DeliveryServicesException e) {
			e.printStackTrace();
		}
		finally {
			if(cleanup != null)
				cleanup.run();
		}
		
		return parser;
	}
}
