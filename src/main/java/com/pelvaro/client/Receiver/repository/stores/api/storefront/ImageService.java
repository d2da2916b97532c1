/*
 * Downloads icon bitmaps for the favorite, desktop and application resources of a StoreFrontStore
 * and attaches each one to its resource. addResource validates the request, gathers the resources
 * and hands them to fetchImages. fetchImages queues one ImageFetchTask per resource that has no
 * image yet, runs them on a single-thread executor and waits for them. Each task tries a
 * size-specific image URL first and falls back to the plain image URL, both through
 * downloadBitmap. The shared authCancelled and aborted flags let a cancelled sign-in or an invalid
 * resource stop tasks that have not started yet.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams.AMAuthFlags;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter.FilterType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService.ResourceApi;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.HttpUtil.AcceptHeaderType;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.auth2.AuthServiceClient;
import app.factory.ServiceLocator;
import http.client.CustomHttpGet;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

/**
 * Service for Image population operation.
 */
public class ImageService extends ApiService implements ResourceApi {

    /**
     * Set by downloadBitmap when the auth manager reports that the user cancelled sign-in. The
     * submit loop, every queued task and the final check in fetchImages all read it. Nothing in
     * this class sets it back to false.
     */
    final private AtomicReference<Boolean> authCancelled = new AtomicReference<Boolean>(Boolean.FALSE);
    /**
     * Reset to false at the start of each fetchImages call and set when a resource of the wrong
     * type is met, so tasks already queued return without downloading.
     */
    final private AtomicReference<Boolean> aborted = new AtomicReference<Boolean>(Boolean.FALSE);

    /**
     * Construct ImageService.
     */
    public ImageService() {
        super();
    }

    /**
     * Downloads from the resource's image URL exactly as given, converted to a URI; used as the
     * fallback when the size-specific download returns null.
     */
    private Bitmap loadImageByUrl(SfResource resource,
                                  final AuthServiceClient dataAuthManager,
                                  final AMAuthFlags amParams) {
        Bitmap image = downloadBitmap(dataAuthManager,
                                      UrlUtil.toUri(resource.getImageUrl().toExternalForm()),
                                      amParams);
        return image;
    }

    /**
     * Builds the size-specific address by passing the resource's maximum image size, as text (for
     * example 128 becomes "128"), to UrlUtil.appendPathToUrl together with the image URL.
     */
    private Bitmap loadImageById(SfResource resource,
                                 final AuthServiceClient dataAuthManager,
                                 final AMAuthFlags amParams) {
        Integer imageId = resource.getMaxImageSize();
        Bitmap image = downloadBitmap(dataAuthManager,
                                      UrlUtil.appendPathToUrl(resource.getImageUrl(), imageId.toString()),
                                      amParams);
        return image;
    }

    /**
     * Sends an authenticated GET with the image Accept header and decodes the body into a Bitmap.
     * It returns null after recording a failure result, either when the fetch fails or when the
     * data cannot be decoded. It runs on the executor thread.
     */
    private Bitmap downloadBitmap(final AuthServiceClient dataAuthManager,
                                  URI uri, final AMAuthFlags amParams) {
        Bitmap image = null;
        InputStream stream = null;

        final CustomHttpGet imageRequest = new CustomHttpGet(uri);
        HttpUtil.addCommonGetHeaders(imageRequest);
        HttpUtil.setGetAcceptHeader(imageRequest, AcceptHeaderType.ACCEPT_SF_IMAGE_CONTENT_TYPE);

        try {
            stream = dataAuthManager.fetchPageStream(amParams, imageRequest);
        } catch (final AMException e) {
            // Only a user-cancelled sign-in sets the flag; other auth errors fail just this image,
            // and later resources are still tried.
            final ErrorType errorType = dataAuthManager.mapErrorType(e);
            if (errorType == ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER) {
                authCancelled.set(Boolean.TRUE);
            }
            handleException(e, e.getType(), null);
            return null;
        }

        // decodeStream yields null when the bytes are not a decodable image, which is recorded as
        // a decoding failure.
        image = BitmapFactory.decodeStream(stream);

        if (image == null) {
            setResult(false, ErrorType.ERROR_SF_IMAGE_INVALID_BITMAP_DECODING_FAILED);
        }

        // Closed after decoding, whether or not decoding succeeded.
        AMUtils.closeQuietly(stream);

        return image;
    }

    /**
     * Download images thumbnails from STF service.
     *
     * @param resources
     *            Input list of resources to download.
     * @param storeNickname Store nickname.
     */
    private int fetchImages (final List<Resource> resources, String storeNickname) {
        // Returns -1 after recording a failure when auth params cannot be made, a non-SfResource
        // is met, the wait is interrupted or sign-in was cancelled; otherwise it returns 0.
        final AuthServiceClient dataAuthManager = ServiceLocator.getDataStore();

        AMAuthFlags amParams = null;
        try {
            amParams = createAmParams(storeNickname);
            // Every task shares these params, so redirects and UI are off for each image request.
            amParams.setFollowRedirects(false);
            amParams.setShowUi(false);
        } catch (final AMException e) {
            handleException(e, e.getType(), null);
            return -1;
        }

        // One worker thread, so the queued downloads run one after another in submission order.
        final ExecutorService executor = Executors.newFixedThreadPool(1);
        // Cleared before submitting, so an abort from a previous call does not stop this run's
        // tasks.
        aborted.set(Boolean.FALSE);

        for (final Resource r : resources) {

            // Cancellation only stops further submissions here; tasks already queued check the
            // same conditions themselves before downloading.
            if (getRequest().getUsecase().isCancelled()) {
                break;
            }
            if (authCancelled.get() == Boolean.TRUE) {
                break;
            }

            if (r.getImage() != null) {
                // This resource already has an image.
                continue;
            }

            // Tasks cast their resource to SfResource, so any other type fails the whole call;
            // setting aborted makes tasks already queued skip their work.
            if (!(r instanceof SfResource)) {
                aborted.set(Boolean.TRUE);
                setResult(false, ErrorType.ERROR_SF_IMAGE_INVALID_RESOURCE_TYPE);
                return -1;
            }
            executor.submit(new ImageFetchTask(r, dataAuthManager, amParams));
        }

        // shutdown lets the queued tasks finish. After 300 seconds the method continues even if
        // tasks are still running, because the wait's return value is not looked at.
        executor.shutdown();
        try {
            executor.awaitTermination(300L, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            AppLogger.info("ImageService", AppLogger.stackTraceOf(e));
            handleException(e, ErrorType.ERROR_SF_IMAGE_EXECUTOR_INTERRUPTED, null);
            return -1;

        }

        // A cancel seen by any task turns the whole call into a failure, even if some images were
        // already set.
        if (authCancelled.get() == Boolean.TRUE) {
            setResult(false, ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER);
            return -1;
        }

        return 0;
    }

   /**
    * Service API function to fetch Citrix StoreFront image.
    * return MessageResponse
    */
    @Override
    public MessageResponse addResource(final ResourceStoreRequest request) {
        // reset any old state associated with this request
        setRequest(request);

        // Any validation error ends the call with that error before the store is touched.
        ErrorType error = validateRequest(request);
        if (error != null) {
            setResult(false, error);
            return buildResourceResult(request);
        }

        // A null store or a store of any other type falls into the store-null error branch below.
        final StoreFrontStore store = (request.getStore() instanceof StoreFrontStore) ? (StoreFrontStore) request.getStore() : null;

        if (store != null) {
            // Combine all resources from the STF store
            final List<Resource> resources = store.getFilteredResources(null, FilterType.FAVORITE);
            // The FAVORITE list is extended in place, so getFilteredResources must return a
            // mutable list; a resource present in more than one filter appears more than once.
            resources.addAll(store.getFilteredResources(null, FilterType.DESKTOP));
            resources.addAll(store.getFilteredResources(null, FilterType.APPLICATION));
            if (resources.isEmpty()) {
                setResult(false, ErrorType.ERROR_SF_IMAGE_RESOURCES_NULL_OR_EMPTY);
                return buildResourceResult(request);
            }

            final int result = fetchImages(resources, request.getStore().getNickname());

            // A cancelled usecase returns null instead of a response, even when fetchImages
            // returned 0.
            if (getRequest().getUsecase().isCancelled()) {
                // Do not return result because usecase is cancelled
                return null;
            } else if (result != 0) {
                return buildResourceResult(request);
            }

            // Reached only when fetchImages returned 0; this success result replaces any per-image
            // failure that a task recorded through downloadBitmap.
            setResult(true, null);
            return buildResourceResult(request);

        } else {
            setResult(false, ErrorType.ERROR_SF_ICA_STORE_NULL);
            return buildResourceResult(request);
        }
    }

    /**
     * Fills in one resource's image. It reads the outer instance's flags and request, so it shares
     * that state with the submitting thread.
     */
    private class ImageFetchTask implements Runnable {

        private final Resource resource;
        private final AMAuthFlags amParams;
        private final AuthServiceClient dataAuthManager;

        /**
         * Construct ImageFetchTask from parameters.
         *
         * This task fetches a resource image and populates the resource with the result.
         *
         * @param resource
         *            Resource to fetch.
         * @param dataAuthManager
         *            Auth manager to use for fetching.
         * @param amParams
         *            Auth params for fetching.
         */
        public ImageFetchTask(final Resource resource, final AuthServiceClient dataAuthManager,
                              final AMAuthFlags amParams) {
            super();
            this.dataAuthManager = dataAuthManager;
            this.amParams = amParams;
            this.resource = resource;
        }

        @Override
        public void run() {
            // Checked again because the task may start well after submission, by which time
            // sign-in may be cancelled, the run aborted or the usecase cancelled.
            if (authCancelled.get().equals(Boolean.TRUE)) {
                return;
            }

            if (aborted.get().equals(Boolean.TRUE)) {
                return;
            }

            if (getRequest().getUsecase().isCancelled()) {
                return;
            }

            // Attempt to load image by image ID.
            Bitmap img = loadImageById((SfResource) resource, dataAuthManager, amParams);
            // The same three checks are repeated before the fallback, so a cancel raised during
            // the first download prevents a second request.
            if (img == null) {
                if (authCancelled.get().equals(Boolean.TRUE)) {
                    return;
                }

                if (aborted.get().equals(Boolean.TRUE)) {
                    return;
                }

                if (getRequest().getUsecase().isCancelled()) {
                    return;
                }

                // Attempt to load image by URL.
                img = loadImageByUrl((SfResource) resource, dataAuthManager, amParams);
                // When both downloads fail, the resource keeps its null image.
                if (img == null) {
                    return;
                }
            }

            resource.setImage(img);
        }
    }

    @Override
    protected ErrorType mapServiceError(final ServiceErrorType error) {
        // Turns the generic store-null and missing-URL errors into image-specific codes; every
        // other kind becomes the image invalid-request code.
        switch (error) {
        case STORE_NULL:
            return ErrorType.ERROR_SF_IMAGE_STORE_NULL;
        case STORE_URL_NULL:
            return ErrorType.ERROR_SF_IMAGE_NO_STORE_URL;
        default:
            return ErrorType.ERROR_SF_IMAGE_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType responseTypeFor(boolean wasSuccessful) {
        return wasSuccessful ? ResponseType.IMAGES_FOUND : ResponseType.IMAGES_NOT_FOUND;
    }
}
