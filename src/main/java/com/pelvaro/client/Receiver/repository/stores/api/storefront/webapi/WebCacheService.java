/*
 * Refreshes a store's local web UI cache. addResource clears the store's files, then
 * updateWebCache fetches the home page HTML, extracts the manifest path from it and fetches the
 * manifest with conditional headers built from its cached entry. When the manifest is unchanged,
 * only the HTML is stored. Otherwise downloadManifestFiles parses the file list and downloads each
 * entry on a small thread pool through FileDownloadTask, after which the manifest and HTML entries
 * are recorded. Every fetch goes through fetchWebResponse or fetchFileResponse, which make up to
 * three attempts, and outcomes are reported through setResult and handleException inherited from
 * ApiService.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import http.client.CustomHttpGet;
import http.client.HeaderCopy;

import app.parse.DocumentParser;

import app.cache.CachedFile;
import app.cache.WebUiCache;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.AMParams.AMAuthFlags;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.SFWebCacheResponse;
import com.pelvaro.client.Receiver.repository.storage.ResourceFileStorage;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.StreamUtils;
import com.pelvaro.client.Receiver.util.TraceTimer;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.message.BasicHeader;

import app.auth2.AuthServiceClient;
import app.auth2.ResponseHolder;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

import static com.pelvaro.client.Receiver.config.ErrorType.*;

public class WebCacheService extends ApiService implements IApiService.ResourceApi {
    private static final String TAG = "WebCacheService";
    /**
     * Shared by all FileDownloadTask instances of one batch. Any task that fails sets it to TRUE,
     * and the other tasks check it before and after their fetch so they stop without writing
     * anything.
     */
    private final AtomicReference cancelled = new AtomicReference<>(Boolean.FALSE);
    /**
     * A new pool is assigned on each downloadManifestFiles call, so this field only refers to the
     * most recent batch.
     */
    private ExecutorService executor;

    /**
     * Turns a stored cache entry into conditional request headers: the saved date is sent as
     * If-Modified-Since, and the saved entity tag is sent under the header name ETag. A null
     * entry, or a null or empty field, adds no header, so a file with no cached entry is requested
     * unconditionally.
     */
    private void addCacheHeaders(CustomHttpGet customHttpGet, CachedFile cachedFile) {
        if (cachedFile != null) {
            AppLogger.warn(TAG, "Adding file headers for ETAG and Date:" + cachedFile.toString());
            String date = cachedFile.getDate();
            if (date != null && !date.isEmpty()) {
                customHttpGet.setHeader(new HeaderCopy("If-Modified-Since", date));
            }
            String etag = cachedFile.getEtag();
            if (etag != null && !etag.isEmpty()) {
                customHttpGet.setHeader(new HeaderCopy("ETag", etag));
            }
        }
    }

    /*Parses the manifest file and iterates the filelist
    and for each file in the list a FileDownloadTask is submitted for execution
    to a thread pool. Each FileDownloadTask will download a file from the remote host.
    Note: ExecutorService#awaitTermination(.) is a blocking method that waits until all
    tasks complete; a task that has an error sets the cancelled flag so that
    the remaining tasks end early.
    */

    private int downloadManifestFiles(StoreFrontStore store, ResourceFileStorage repository, WebUiCache serviceConfig, AuthServiceClient
            authServiceClient, AMAuthFlags params, String response_cmfs) {
        // Returns 0 once waiting on the pool ends. Returns -1 after recording an error when the
        // manifest cannot be encoded or parsed, when a listed name cannot be resolved to a URI, or
        // when the wait is interrupted.
        AppLogger.warn(TAG, "Downloading all files from manifest");
        DocumentParser mfDocumentParser = ServiceFactory2.createManifestParser();
        ByteArrayInputStream mfByteArrayInputStream = null;
        try {
            // The parser reads from a stream, so the manifest text is turned back into UTF-8
            // bytes; UTF-8 is a charset every Java runtime supports.
            mfByteArrayInputStream = new ByteArrayInputStream(response_cmfs.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ue) {
            AppLogger.info(TAG, AppLogger.stackTraceOf(ue));
            handleException(ue, ERROR_SF_WEB_CACHE_MANIFEST_PARSER_EXCEPTION, mfByteArrayInputStream);
            return -1;
        }
        List<String> files;

        try {
            mfDocumentParser.parse(mfByteArrayInputStream);
            // The parser output is cast to a list of file names, each of which is resolved against
            // the store's home URL below.
            files = (List<String>) mfDocumentParser.generate();
        } catch (ParserException xpe) {
            AppLogger.info(TAG, AppLogger.stackTraceOf(xpe));
            handleException(xpe, ERROR_SF_WEB_CACHE_MANIFEST_PARSER_EXCEPTION, mfByteArrayInputStream);
            return -1;
        }

        // Pool size is the processor count capped at 4: with 8 cores this gives 4 threads, and
        // with 2 cores it gives 2.
        executor =
                Executors.newFixedThreadPool(Math.min(Runtime.getRuntime().availableProcessors(), 4));
        TraceTimer downloadTimer = new TraceTimer("Executor");
        // Cleared before submitting, so a cancellation left over from an earlier batch does not
        // make the new tasks return at once.
        cancelled.set(Boolean.FALSE);
        for (String filename : files) {
            URI fileUri = UrlUtil.resolveRelativeUri(store.getHomeUrl(), filename);
            // An unresolvable name stops the loop and returns -1; tasks already submitted stay on
            // the pool.
            if (fileUri == null) {
                setResult(false, ERROR_SF_WEB_CACHE_FILE_URI_NULL);
                return -1;
            } else {
                // The cache index is keyed by URI path, so each task receives the previous entry
                // for its file, or null, to make its request conditional.
                CachedFile cf = serviceConfig.getEntry(fileUri.getPath());

                FileDownloadTask task = new FileDownloadTask(store, authServiceClient, params, repository, serviceConfig, fileUri, cf);
                executor.submit(task);
            }
        }
        // shutdown() only stops new submissions; tasks already queued still run.
        executor.shutdown();

        try {
            executor.awaitTermination(300, TimeUnit.SECONDS);
            downloadTimer.end();
        } catch (InterruptedException ie) {
            AppLogger.info(TAG, AppLogger.stackTraceOf(ie));
            handleException(ie, ERROR_SF_WEB_CACHE_EXECUTOR_INTERRUPTED, null);
            return -1;
        }
        return 0;
    }


    /**
     * Returns 0 on success and -1 after an error has been recorded. The manifest and HTML entries
     * are written only after downloadManifestFiles returns 0.
     */
    private int updateWebCache(StoreFrontStore store, ResourceFileStorage repository) {

        AuthServiceClient authServiceClient = ServiceLocator.getDataStore();

        AMAuthFlags htmlParams;

        try {
            htmlParams = createAmParams(store.getNickname());
        } catch (AMException ame) {
            AppLogger.info(TAG, AppLogger.stackTraceOf(ame));
            handleException(ame, ame.getType(), null);
            return -1;
        }

        WebUiCache serviceConfig = store.getServiceConfig();
        if (serviceConfig == null) {
            setResult(false, ERROR_SF_WEB_CACHE_NULL);
            return -1;
        }

        URI htmlUri = UrlUtil.getNativeUri(store.getHomeUrl());
        if (htmlUri == null) {
            setResult(false, ERROR_SF_WEB_CACHE_WEBUI_URI_NULL);
            return -1;
        }

        // The HTML page is always fetched without conditional headers (null cache entry), because
        // its body is needed to find the manifest path.
        ResponseHolder htmlResp = fetchWebResponse(authServiceClient, htmlParams, null, htmlUri, true);

        if (htmlResp == null) {
            return -1;
        }

        // The entry is built from the response headers here but stored only at the end, on either
        // branch below.
        CachedFile htmlCachedFile = createCacheEntry(htmlResp, htmlUri.getPath());

        final String response_html = AMUtils.readStreamAsString(htmlResp.getStream());

        if (response_html == null) {
            setResult(false, ERROR_SF_WEB_HTML_RESPONSE_COPY_TO_STRING_EXCEPTION);
            return -1;
        }

        // A null or empty path means no manifest was found in the page, and the update stops with
        // an error.
        String cmfsUriPath = StreamUtils.extractRedirectPath(response_html);

        if (cmfsUriPath == null || cmfsUriPath.isEmpty()) {
            setResult(false, ERROR_SF_WEB_CACHE_WEBUI_MANIFEST_FILENAME_NULL);
            return -1;
        }

        URI cmfsUri = UrlUtil.resolveRelativeUri(store.getHomeUrl(), cmfsUriPath);

        // A previous entry for the manifest, if there is one, makes the manifest request
        // conditional.
        CachedFile cmfsCachedFile = serviceConfig.getEntry(cmfsUri.getPath());

        SFWebCacheResponse respCMFS;

        //Fetch the cmfs file
        respCMFS = fetchWebResponse(authServiceClient, htmlParams, cmfsCachedFile, cmfsUri, false);

        if (respCMFS == null) {
            return -1;
        }

        CachedFile responseCMFSEntry = createCacheEntry(respCMFS, cmfsUri.getPath());

        // The manifest counts as unchanged when its new ETag/Last-Modified entry matches the
        // cached one, or when the result type is anything other than NEW_DATA. In that case only
        // the HTML is saved and no manifest file is downloaded again.
        if ((cmfsCachedFile != null && responseCMFSEntry.matches(cmfsCachedFile))
                || respCMFS.getResultType() != SFWebCacheResponse.ResultType.NEW_DATA) {
            serviceConfig.putEntry(htmlUri.getPath(), htmlCachedFile);
            repository.downloadFile(store, htmlCachedFile, response_html);
            AMUtils.closeQuietly(respCMFS.getStream());
            AMUtils.closeQuietly(htmlResp.getStream());

        } else {
            final String response_cmfs = AMUtils.readStreamAsString(respCMFS.getStream());

            if (response_cmfs == null) {
                setResult(false, ERROR_SF_WEB_MANIFEST_RESPONSE_COPY_TO_STRING_EXCEPTION);
                return -1;
            }

            // On a non-zero result the method returns before writing the manifest or HTML entries
            // and before saving the index.
            int res = downloadManifestFiles(store, repository, serviceConfig, authServiceClient, htmlParams, response_cmfs);
            if (res != 0)
                return res;
            serviceConfig.putEntry(cmfsUri.getPath(), responseCMFSEntry);
            repository.downloadFile(store, responseCMFSEntry, response_cmfs);

            //After the files from cmfs are downloaded successfully, store the HTML file.
            serviceConfig.putEntry(htmlUri.getPath(), htmlCachedFile);
            repository.downloadFile(store, htmlCachedFile, response_html);
            AMUtils.closeQuietly(respCMFS.getStream());
            AMUtils.closeQuietly(htmlResp.getStream());

        }

        // The index is saved and set back on the store after either branch.
        serviceConfig.saveIndex(store, repository);
        store.setServiceConfig(serviceConfig);
        return 0;
    }

    @Override
    public MessageResponse addResource(ResourceStoreRequest request) {
        // The returned result reflects whatever setResult or handleException recorded; success is
        // set only when updateWebCache returns 0.
        setRequest(request);

        ErrorType val = validateRequest(request);
        if (val != null) {
            setResult(false, val);
            return buildResourceResult(request);
        }

        ResourceFileStorage repository = ServiceLocator.getRepository();

        StoreFrontStore store = null;
        // A store of any other type leaves store null and is rejected with
        // ERROR_SF_WEB_CACHE_INVALID_STORE.
        if (request.getStore() instanceof StoreFrontStore) {
            store = (StoreFrontStore) request.getStore();
        }
        if (store == null) {
            setResult(false, ERROR_SF_WEB_CACHE_INVALID_STORE);
            return buildResourceResult(request);
        }
        // Runs before the update, so it happens even when the update later fails.
        repository.clearFiles(store);
        int res = updateWebCache(store, repository);
        if (res != 0)
            return buildResourceResult(request);
        setResult(true, null);
        return buildResourceResult(request);
    }

    @Override
    protected ErrorType mapServiceError(ServiceErrorType type) {
        // Translates the generic service error types into web-cache codes; any type other than the
        // two listed maps to the invalid-request code.
        switch (type) {
            case STORE_NULL:
                return ERROR_SF_WEB_CACHE_STORE_NULL;
            case STORE_URL_NULL:
                return ERROR_SF_WEB_CACHE_NO_STORE_URL;
            default:
                return ERROR_SF_WEB_CACHE_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType responseTypeFor(boolean success) {
        return success ? ResponseType.WEB_CACHE_FOUND : ResponseType.WEB_CACHE_NOT_FOUND;
    }

    /*Fetches the service descriptor from the webui urls. It may fetch both UI html/cmfs file.
     */
    SFWebCacheResponse fetchWebResponse(AuthServiceClient authServiceClient, AMAuthFlags params, CachedFile cachedFile, URI htmlUri, boolean isHTML) {
        // Serves both the HTML page (isHTML true) and the manifest. The flag chooses the Accept
        // header, the mode passed to fetchWebCacheResponse, and which error code a missing stream
        // or header set reports.
        CustomHttpGet customHttpGet = new CustomHttpGet(htmlUri);
        HttpUtil.addCommonGetHeaders(customHttpGet);
        if (isHTML)
            HttpUtil.setGetAcceptHeader(customHttpGet, HttpUtil.AcceptHeaderType.ACCEPT_SF_WEB_HTML_CONTENT_TYPE);
        else
            HttpUtil.setGetAcceptHeader(customHttpGet, HttpUtil.AcceptHeaderType.ACCEPT_SF_WEB_MANIFEST_CONTENT_TYPE);
        addCacheHeaders(customHttpGet, cachedFile);
        // Retry trace: the loop test sees 3, 2 and 1, so there are at most three attempts. After
        // the third failure count is 0 and the exception is reported; a success sets count to 0 to
        // leave the loop.
        int count = 3; // Retry count
        SFWebCacheResponse fileResponse = null;
        while (count-- > 0) {
            try {
                fileResponse = authServiceClient.fetchWebCacheResponse(params, customHttpGet, isHTML);
                count = 0;
            } catch (AMException ame) {
                if (count <= 0) {
                    handleException(ame, ame.getType(), null);
                    return null;
                }
            }
        }

        // A response without a body or without headers is rejected, because the caller reads the
        // body as text and builds the cache entry from the headers.
        if (fileResponse != null && fileResponse.getStream() == null) {
            if (isHTML)
                setResult(false, ERROR_SF_WEB_HTML_INPUT_STREAM_NULL);
            else
                setResult(false, ERROR_SF_WEB_MANIFEST_INPUT_STREAM_NULL);
            return null;
        }
        if (fileResponse != null && (fileResponse.getHeaders() == null || fileResponse.getHeaders().isEmpty())) {
            if (isHTML)
                setResult(false, ERROR_SF_WEB_HTML_HEADERS_NULL);
            else
                setResult(false, ERROR_SF_WEB_MANIFEST_HEADERS_NULL);
            return null;
        }
        return fileResponse;
    }

    /*Fetches a single file listed in the manifest.
  */
    SFWebCacheResponse fetchFileResponse(AuthServiceClient authServiceClient, AMAuthFlags params, CachedFile cachedFile, URI fileUri) {
        // Uses the same three-attempt loop as fetchWebResponse, but with an accept-all header and
        // fetchWebCache, since manifest files may be of any content type.
        CustomHttpGet customHttpGet = new CustomHttpGet(fileUri);
        HttpUtil.addCommonGetHeaders(customHttpGet);
        HttpUtil.setGetAcceptHeader(customHttpGet, HttpUtil.AcceptHeaderType.ACCEPT_ALL);
        addCacheHeaders(customHttpGet, cachedFile);
        SFWebCacheResponse fileResponse = null;
        int count = 3;
        while (count-- > 0) {
            try {
                TraceTimer downloadFileTimer = new TraceTimer("Download File" + params);
                fileResponse = authServiceClient.fetchWebCache(params, customHttpGet);
                downloadFileTimer.end();
                count = 0;
            } catch (AMException ame) {
                if (count <= 0) {
                    handleException(ame, ame.getType(), null);
                    return null;
                }
            }
        }
        // Stream and headers are required only for NEW_DATA. Other result types are returned as
        // they are, and the task then skips saving them.
        if (fileResponse != null && fileResponse.getResultType() == SFWebCacheResponse.ResultType.NEW_DATA) {
            if (fileResponse.getStream() == null) {
                setResult(false, ERROR_SF_WEB_CACHE_FILE_INPUT_STREAM_NULL);
                return null;
            }
            if (fileResponse.getHeaders() == null || fileResponse.getHeaders().isEmpty()) {
                setResult(false, ERROR_SF_WEB_CACHE_FILE_HEADERS_NULL);
                return null;
            }
        }
        return fileResponse;
    }

    CachedFile createCacheEntry(ResponseHolder fileResponse, String filename) {

        // A missing header gives a null field, which addCacheHeaders later treats as absent.
        BasicHeader etagHeader = AMUtils.findHeader(fileResponse.getHeaders(), "ETag");
        BasicHeader dateHeader = AMUtils.findHeader(fileResponse.getHeaders(), "Last-Modified");
        String etag = etagHeader != null ? etagHeader.getValue() : null;
        String date = dateHeader != null ? dateHeader.getValue() : null;
        return new CachedFile(etag, date, filename);


    }

    //Nested Class. Implements Runnable to be used with Threadpool to execute files downloading.
    // This is the entry point for threads executing each FileDownloadTask.
    private class FileDownloadTask implements Runnable {
        private final URI fileUri;
        private final WebUiCache serviceConfig;
        private final CachedFile cachedFile;
        private final AuthServiceClient authServiceClient;
        private final AMAuthFlags params;
        private final ResourceFileStorage repository;
        private final Store store;

        public FileDownloadTask(Store store, AuthServiceClient authServiceClient, AMAuthFlags params, ResourceFileStorage repository,
                                WebUiCache serviceConfig, URI fileUri, CachedFile cachedFile) {
            this.fileUri = fileUri;
            this.cachedFile = cachedFile;
            this.authServiceClient = authServiceClient;
            this.params = params;
            this.repository = repository;
            this.serviceConfig = serviceConfig;
            this.store = store;

        }

        @Override
        public void run() {
            // A task that starts after another has failed returns without making any request.
            if (cancelled.get().equals(Boolean.TRUE))
                return;
            SFWebCacheResponse fileResponse = fetchFileResponse(authServiceClient, params, cachedFile, fileUri);
            if (fileResponse == null) {
                /* During any error condition we set the cancelled flag to true. This would
                * prompt the execution thread to end gracefully at the end of its current run.
                * */
                cancelled.set(Boolean.TRUE);
                return;
            }
            // Checked again after the fetch, which can take up to three attempts, so a failure
            // elsewhere in the meantime stops this task before it writes.
            if (cancelled.get().equals(Boolean.TRUE))
                return;
            if (fileResponse.getResultType() == SFWebCacheResponse.ResultType.NEW_DATA) {
                CachedFile ce = createCacheEntry(fileResponse, fileUri.getPath());
                // Images are saved as binary streams, all other files as text.
                final String url = ce.getServerPath().toLowerCase();
                if (url.endsWith(".gif") ||url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".ico")) {
                    serviceConfig.putEntry(fileUri.getPath(), ce);
                    // The stream is handed to saveFile as is and closed at the end of run.
                    repository.saveFile(store, ce, fileResponse.getStream());

                } else {
                    // A failed text conversion cancels the whole batch in the same way as a failed
                    // fetch.
                    final String response = AMUtils.readStreamAsString(fileResponse.getStream());
                    if (response == null) {
                        setResult(false, ERROR_SF_WEB_CACHE_FILE_RESPONSE_COPY_TO_STRING_EXCEPTION);
                        cancelled.set(Boolean.TRUE);
                        return;
                    }
                    serviceConfig.putEntry(fileUri.getPath(), ce);
                    repository.downloadFile(store, ce, response);
                }
            }
            if (fileResponse.getStream() != null)
                AMUtils.closeQuietly(fileResponse.getStream());
        }
    }
}
