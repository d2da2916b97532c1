/*
 * Holds one queued download. The data item, its file name and the scratch-pad folder type come
 * from the params builder at construction, and a result slot starts null until setTaskResult fills
 * it. getFileItem supplies the row contents shown by the download adapter.
 */
package com.pelvaro.client.data.queuemanager;

import com.pelvaro.client.data.DataFileUtil;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskResult;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;

import java.io.Serializable;

public class SequentialDownloadQueueTask implements Serializable {
    private String fileName;
    private DataItem fileItem;
    private DataFileUtil.FOLDER_TYPE tempFolderType;
    private DataAsyncTaskResult taskResult;

    public SequentialDownloadQueueTask(TaskParamsBuilder taskParamsBuilder) {
        this.fileItem = taskParamsBuilder.getDataItem();
        // The builder must supply a non-null item, since its file name is read here; the name is
        // stored once, so later renames of the item do not change it.
        this.fileName = fileItem.getFileName();
        this.tempFolderType = taskParamsBuilder.getScratchPadType();
    }

    public String getFileName() {
        return fileName;
    }

    public DataItem getFileItem() { return fileItem; }

    public DataFileUtil.FOLDER_TYPE getFolderType() {
        return tempFolderType;
    }

    public void setTaskResult(DataAsyncTaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public DataAsyncTaskResult getTaskResult() {
        return taskResult;
    }
}
