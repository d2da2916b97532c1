/*
 * Describes one file fetched from a server, with its etag, date and server path fixed at
 * construction and its local cached path set afterwards. SFWebUiCache keeps these entries in its
 * map, writes them to its index file and uses compare to decide whether a server file has changed.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class CachedFile {
    @Nullable
    private final String mEtag;
    @Nullable
    private final String mDate;
    @NonNull
    private final String mServerPath;
    /**
     * The constructor does not set this field, so getCachedPath returns null until setCachedPath
     * has been called.
     */
    @NonNull
    private String mCachedPath;

    public CachedFile(@Nullable String etag,@Nullable String date,@NonNull String path) {
        mEtag = etag;
        mDate = date;
        mServerPath = path;
    }

    @Nullable
    public String getEtag() { return mEtag; }
    @Nullable
    public String getDate() { return mDate; }
    @NonNull
    public String getPath() { return mServerPath;}

    @NonNull
    public String getCachedPath() { return mCachedPath; }
    public void setCachedPath(@NonNull String path ) { mCachedPath = path; }

    /**
     * Gives false whenever this entry's etag is null, so an entry without an etag never matches,
     * even against itself. Otherwise both the etag and the server path must be equal.
     */
    public boolean compare(@NonNull CachedFile that) {
        return ( mEtag!=null
                && mServerPath !=null
                && mEtag.equals(that.getEtag())
                && mServerPath.equals(that.getPath()) );
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CachedFile{");
        sb.append("mEtag='").append(mEtag).append('\'');
        sb.append(", mDate='").append(mDate).append('\'');
        sb.append(", mServerPath='").append(mServerPath).append('\'');
        sb.append(", mCachedPath='").append(mCachedPath).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
