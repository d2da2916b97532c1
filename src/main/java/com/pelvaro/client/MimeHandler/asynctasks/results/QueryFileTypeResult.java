/*
 * Plain holder for the outcome of a file-type query: a detected type that starts as unknown, a
 * content location, and ICA, service record and XML fields that stay null until a caller sets
 * them.
 */
package com.pelvaro.client.MimeHandler.asynctasks.results;

import android.net.Uri;

import com.pelvaro.client.MimeHandler.asynctasks.FileType;
import com.pelvaro.client.deliveryservices.servicerecord.parser.ServiceRecordParser;
import com.pelvaro.client.pnagent.InMemoryICAFile;

public class QueryFileTypeResult
{
    public FileType fileType = FileType.FileTypeUnknown;
    public Uri contentLocation = null;

    public String icaFile;
    public InMemoryICAFile inMemoryICAFile;
    public ServiceRecordParser serviceRecordParser;
    public Uri xmllocation;
}
