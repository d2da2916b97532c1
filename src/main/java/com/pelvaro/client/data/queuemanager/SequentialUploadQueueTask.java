/*
 * Holds one queued upload: the parent folder and local file path taken from the params builder,
 * whether an existing file may be overwritten, and a result slot that stays null until
 * setTaskResult fills it.
 */
package com.pelvaro.client.data.queuemanager;

import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskResult;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;

import java.io.Serializable;

public class SequentialUploadQueueTask implements Serializable {
    private DataItem parentFolder;
    private String filePath;
    private boolean forceOverwrite;
    private DataAsyncTaskResult taskResult;

    /**
     * The builder's data item is kept as the target parent folder, while the overwrite flag comes
     * from the caller, not the builder.
     */
    public SequentialUploadQueueTask(TaskParamsBuilder taskParamsBuilder, boolean forceOverWrite) {
        this.parentFolder = taskParamsBuilder.getDataItem();
        this.filePath = taskParamsBuilder.getFilePath();
        this.forceOverwrite = forceOverWrite;
    }

    public boolean isForceOverwrite() {
        return forceOverwrite;
    }

    public String getFilePath() {
        return filePath;
    }

    public DataItem getParentFolder() {
        return parentFolder;
    }

    public void setTaskResult(DataAsyncTaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public DataAsyncTaskResult getTaskResult() {
        return taskResult;
    }
}
