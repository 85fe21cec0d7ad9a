package com.mivorio.dev27966.app213835;

/**
 * The lookup tasks that call back with their result: MetadataRetrieverTask, FileInfoTask and
 * OnlineInfoTask.
 */
public interface MetadataCallback extends MetadataTask {
}
