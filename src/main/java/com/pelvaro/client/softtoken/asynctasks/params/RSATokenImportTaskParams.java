package com.pelvaro.client.softtoken.asynctasks.params;

import android.content.Context;

import com.pelvaro.client.softtoken.asynctasks.RSATokenImportTask;

public class RSATokenImportTaskParams
{
    // Allows the caller (who initiated the task) to propagate useful data 
    // to the parent activity when the import is complete
    public Context context;
    public String tokenData;
    public String tokenPassword;
	public RSATokenImportTask.TokenSource tokenSource;

    public RSATokenImportTaskParams(Context context, String tokenData, String tokenPassword, RSATokenImportTask.TokenSource tokenSource)
    {
		this.context = context;
		this.tokenData = tokenData;
		this.tokenPassword = tokenPassword;
		this.tokenSource = tokenSource;
    }
}
