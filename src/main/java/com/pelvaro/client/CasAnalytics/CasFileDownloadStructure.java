/*
 * Tracks one downloaded file for a File.Download event. The name and path are fixed at
 * construction, a total size is set later, and a running byte count starts at zero.
 */
package com.pelvaro.client.CasAnalytics;

public class CasFileDownloadStructure
{
    private String mFileName;
    private String mFilePath;
    private long mFileSize;
    private long mCurFileSize;
    public CasFileDownloadStructure( String fileName, String filePath)
    {
        mFileName = fileName;
        mFilePath = filePath;
        mFileSize = 0;
        mCurFileSize = 0;
    }
    public long getCurFileSize()
    {
        return mCurFileSize;
    }
    public String getFileName()
    {
        return mFileName;
    }
    public String getFilePath()
    {
        return mFilePath;
    }
    public long getFileSize()
    {
        return mFileSize;
    }
    public void setFileSize(long fileSize)
    {
        mFileSize = fileSize;
    }
    public void updateCurFileSize(long curFileSize)
    {
        // Adds to the running count rather than replacing it, so calls with 100 and then 250 leave
        // 350.
        mCurFileSize = mCurFileSize + curFileSize;
    }
}
