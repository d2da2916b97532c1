/*
 * Bundles an Android content Uri with the ContentResolver used to reach it and a MIME type;
 * getters expose the Uri and the resolver.
 */
package app.params2;

import android.content.ContentResolver;
import android.net.Uri;

import com.pelvaro.client.Receiver.usecases.UseCase;

public final class ContentUriRequest implements UseCase.UseCaseRequest {

    private final Uri uri;
    private final ContentResolver contentResolver;
    private final String mimeType;

    public ContentUriRequest(Uri uri, ContentResolver contentResolver, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.contentResolver = contentResolver;
    }

    public ContentResolver getContentResolver() {
        return this.contentResolver;
    }

    public Uri getUri() {
        return this.uri;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Request{");
        // The Uri and resolver are printed only when both are non-null, so one missing value hides
        // the other. The MIME type is always appended and prints null when absent.
        if(uri != null && contentResolver != null) {
            builder.append(", mUriContentString=");
            builder.append(uri.toString());
            builder.append(", mContentResolver=");
            builder.append(contentResolver.toString());
        }
        builder.append(", mMimeType=").append(mimeType).append('}');
        return builder.toString();
    }
}
