/*
 * Reads a service-record file from the request's content URI and parses it into an
 * AccountDocument. It then adds the document's stores to the store repository and reports the
 * document through the use-case callback. The steps run in a fixed order: open stream, create
 * parser, parse, generate, store, respond. Each of the first three steps catches its own
 * exception, sends an error response with a distinct ErrorType and returns, so no later step runs
 * after a failure.
 */
package com.pelvaro.client.Receiver.usecases.ServiceRecord;

import android.content.ContentResolver;
import android.net.Uri;

import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.ServiceRecordParams;
import com.pelvaro.client.Receiver.repository.parsers.CParser;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ServiceRecordHandler extends UseCase<ServiceRecordParams.Request, ServiceRecordParams.Response> {

    private final String TAG = "ServiceRecordHandler";

    @Override
    protected void executeUseCase() {

        ServiceRecordParams.Request request = getRequest();

        ContentResolver contentResolver = getRequest().getContentResolver();
        Uri uri = request.getUriContentString();

        InputStream inputStream;
        try {
            // openInputStream can return null as well as throw; the helper gets a message naming
            // the URI for the null case, and any IOException here is reported as
            // SERVICE_RECORD_FILE_NOT_FOUND.
            inputStream = CtxIoUtils.ensureNonNull(contentResolver.openInputStream(uri), "Failed to open stream " + uri.toString());
            Util.autoClose(inputStream, TAG, uri.toString(), null);
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorResponse(ErrorType.SERVICE_RECORD_FILE_NOT_FOUND);
            return;
        }

        CParser<AccountDocument> cParser;
        try {
            // Parser creation can fail with XmlPullParserException, which is reported as an
            // instantiation error, kept apart from a parsing error.
            cParser = StoreInjectionFactory.getServiceRecordParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            sendErrorResponse(ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION);
            return;
        }

        try {
            cParser.parse(inputStream);
        } catch (ParserException e) {
            e.printStackTrace();
            sendErrorResponse(ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION);
            return;
        }

        // generate is reached only after parse returned without a ParserException.
        AccountDocument accountDocument = cParser.generate();
        List<Store> storeList = accountDocument.getAllStores(null, false);

        // The repository is updated before the success callback fires, so a listener reacting to
        // success already finds the new stores under the ServiceRecord key.
        StoreInjectionFactory.getStoreRepository().addStores("ServiceRecord", storeList);
        sendSuccessResponse(accountDocument);


    }

    private void sendSuccessResponse(AccountDocument accountDocument) {
        ServiceRecordParams.Response response = new ServiceRecordParams.Response(accountDocument, ResponseType.SERVICE_RECORD_PARSE_UPDATE_DB_SUCCESS,null);
        getUseCaseCallback().onSuccess(response);
    }

    private void sendErrorResponse(ErrorType error) {
        // Error responses carry no document, and all three failures share the same ResponseType,
        // so the caller tells them apart only by the ErrorType.
        ServiceRecordParams.Response response = new ServiceRecordParams.Response(null, ResponseType.SERVICE_RECORD_INVALID_ERROR, error);
        getUseCaseCallback().onError(response);
    }

}
