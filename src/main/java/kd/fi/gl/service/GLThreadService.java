package kd.fi.gl.service;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;

public class GLThreadService {

    private GLThreadService() {
    }

    /**
     * Runs the task on the general ledger's pool; taskName is the caller's label for it.
     */
    public static <T> Future<T> submitAndGetResult(String taskName, Callable<T> task) {
        return ThreadService.submit(task, TaskType.GL_PARELLEL_COMPUTE);
    }
}
