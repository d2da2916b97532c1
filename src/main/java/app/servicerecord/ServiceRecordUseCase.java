/*
 * Loads an accounts document from a content URI and stores what it contains. The request is read
 * as a ContentUriRequest, its stream is opened through the content resolver, then handed to a
 * parser from ServiceFactory2. If opening, creating the parser or parsing fails, exactly one error
 * callback fires with its own ErrorType and the method returns. On success, the document's stores
 * are saved to the store repository before the success callback fires.
 */
package app.servicerecord;

import android.content.ContentResolver;
import android.net.Uri;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import app.factory.ServiceFactory2;
import app.params2.ContentUriRequest;
import app.params2.ServiceRecordResponse;
import app.parse.DocumentParser;

public class ServiceRecordUseCase extends UseCase {

	private final String tag = "ServiceRecordHandler";

	/**
	 * Error responses carry no document; the general type is always SERVICE_RECORD_INVALID_ERROR,
	 * and errorType gives the specific cause.
	 */
	private void notifyError(ErrorType errorType) {

		ServiceRecordResponse response = new ServiceRecordResponse(null, ResponseType.SERVICE_RECORD_INVALID_ERROR, errorType);
		getUseCaseCallback().onError(response);

	}

	private void notifySuccess(AccountDocument document) {

		ServiceRecordResponse response = new ServiceRecordResponse(document,  ResponseType.SERVICE_RECORD_PARSE_UPDATE_DB_SUCCESS, null);
		getUseCaseCallback().onSuccess(response);

	}

	@Override
	protected void executeUseCase() {

		// getRequest() must return a ContentUriRequest, or this cast throws ClassCastException.
		ContentUriRequest serviceRecordRequest = (ContentUriRequest) getRequest();
		ContentResolver resolver = ( (ContentUriRequest) getRequest()).getContentResolver();
		Uri uri= serviceRecordRequest.getUri();

		InputStream inputStream;
		try {
			inputStream = resolver.openInputStream(uri);
			inputStream = (InputStream) Checks.requireNonNull(inputStream, "Failed to open stream " + uri.toString());
			Checks.checkNotNull(inputStream, tag, uri.toString(), null);
		} catch (IOException e) {
			AppLogger.info(tag, AppLogger.stackTraceOf(e));
			// Returning here means no parser is ever created for a URI that could not be opened.
			notifyError(ErrorType.SERVICE_RECORD_FILE_NOT_FOUND);
			return;
		}

		DocumentParser accountsDocumentParser;
		try {
			accountsDocumentParser = ServiceFactory2.createAccountDocumentParser();
		} catch (XmlPullParserException e) {

			AppLogger.info(tag, AppLogger.stackTraceOf(e));
			notifyError(ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION);
			return;

		}
		try {
			// Parsing must finish without error before generate() is called below.
			accountsDocumentParser.parse(inputStream);
		} catch (ParserException e) {
			AppLogger.info(tag, AppLogger.stackTraceOf(e));
			notifyError(ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION);
			return;
		}

		AccountDocument serviceRecordDocument = (AccountDocument)accountsDocumentParser.generate();
		List vStores = serviceRecordDocument.getAllStores(null, false);
		// The stores are saved under the "ServiceRecord" key before notifySuccess, so the success
		// callback runs only after the repository has been updated.
		ServiceFactory2.createStoreRepository().addStores("ServiceRecord", vStores);

		notifySuccess(serviceRecordDocument);

	}

}
