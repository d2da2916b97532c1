/*
 * Carries input for the loader: a ContentResolver with a content Uri, or a string in path that the
 * loader takes as the ICA text itself when no Uri is set. enabled can be set but is never read
 * here.
 */
package app.ica;

import android.content.ContentResolver;
import android.net.Uri;

public class IcaFileSource {
    private ContentResolver resolver;
    private Uri uri;
    private String path;
    private boolean enabled;

    public ContentResolver getResolver() {
        return resolver;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }

    public void setResolver(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
