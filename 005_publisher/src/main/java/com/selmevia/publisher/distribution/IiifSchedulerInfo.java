/*
 * Carries one IIIF task's identity and settings on top of the Schedule it extends. Each field has
 * a plain getter and setter with no checks, defaults or derived values, so each field but the
 * boolean starts as null and takes any value given.
 */
package com.selmevia.publisher.distribution;

import com.luna.las.command.Schedule;

/**
 * The schedule of one IIIF task and what the task is: its name and id, its type
 * ("iiif-collection-import", any other is change discovery), the IIIF uri it reads, its collection
 * and status, and whether it runs at once when scheduled.
 */
public class IiifSchedulerInfo extends Schedule
{
    /**
     * A boxed Long, so it can be null, unlike the boolean flag below.
     */
    private Long taskId;
    private String taskName;
    private String taskType;
    private String description;
    /**
     * Kept as a String, while the distribution classes take collection ids as long.
     */
    private String collectionId;
    private String collectionName;
    private String collectionType;
    private String institutionName;
    private String uri;
    private String status;
    /**
     * A primitive boolean, so it reads false until set.
     */
    private boolean runScheduledTaskImmediately;

    public Long getTaskId()
    {
        return taskId;
    }

    public void setTaskId(Long taskId)
    {
        this.taskId = taskId;
    }

    public String getTaskName()
    {
        return taskName;
    }

    public void setTaskName(String taskName)
    {
        this.taskName = taskName;
    }

    public String getTaskType()
    {
        return taskType;
    }

    public void setTaskType(String taskType)
    {
        this.taskType = taskType;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getCollectionId()
    {
        return collectionId;
    }

    public void setCollectionId(String collectionId)
    {
        this.collectionId = collectionId;
    }

    public String getCollectionName()
    {
        return collectionName;
    }

    public void setCollectionName(String collectionName)
    {
        this.collectionName = collectionName;
    }

    public String getCollectionType()
    {
        return collectionType;
    }

    public void setCollectionType(String collectionType)
    {
        this.collectionType = collectionType;
    }

    public String getInstitutionName()
    {
        return institutionName;
    }

    public void setInstitutionName(String institutionName)
    {
        this.institutionName = institutionName;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public boolean isRunScheduledTaskImmediately()
    {
        return runScheduledTaskImmediately;
    }

    public void setRunScheduledTaskImmediately(boolean runScheduledTaskImmediately)
    {
        this.runScheduledTaskImmediately = runScheduledTaskImmediately;
    }
}
