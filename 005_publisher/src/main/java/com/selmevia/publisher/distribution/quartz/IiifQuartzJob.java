package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.distribution.task.IiifTask;

/**
 * A Quartz job that runs one stored IIIF task, the one of its job data's TASK_NAME.
 */
public interface IiifQuartzJob {
    void execute() throws Exception;

    IiifTask getTask();

    void setTask(IiifTask task);

    /**
     * The entity name the job's tasks are stored under.
     */
    String getClassName();
}
