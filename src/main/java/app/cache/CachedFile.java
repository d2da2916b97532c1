/*
 * Describes one cached file by its etag, date and server path, which are fixed when it is built,
 * plus a local cached path that is set afterwards; matches compares two entries by etag and server
 * path only.
 */
package app.cache;

public class CachedFile {

	private final String mEtag;
	private final String mDate;
	private final String mServerPath;
	
	private String mCachedPath;
	
	public CachedFile(String etag, String date, String serverPath) {
		this.mEtag = etag;
		this.mDate = date;
		this.mServerPath = serverPath;
	}
	
	public boolean matches(CachedFile otherFile) {
		// Without both an etag and a server path nothing matches, not even itself; a null
		// otherFile throws NullPointerException in this branch.
		if( this.mEtag != null && this.mServerPath != null ) {
			return this.mEtag.equals( otherFile.getEtag() ) &&
					this.mServerPath.equals( otherFile.getServerPath() );
		} else {
			return false;
		}
	}
	
	public String getCachedPath() {
		return mCachedPath;
	}
	
	public String getDate() {
		return mDate;
	}
	
	public String getEtag() {
		return mEtag;
	}
	
	public String getServerPath() {
		return mServerPath;
	}
	
	public void setCachedPath(String path) {
		this.mCachedPath = path;
	}
	
	@Override
	public String toString() {
		return "CachedFile{" +
				"mEtag='" + mEtag + '\'' +
				", mDate='" + mDate + '\'' +
				", mServerPath='" + mServerPath + '\'' +
				", mCachedPath='" + mCachedPath + '\'' +
				'}';
	}
}
