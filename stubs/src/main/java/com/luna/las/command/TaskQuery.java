package com.luna.las.command;

/**
 * Stand-in for the las server's TaskQuery: which tasks to list (page, id, name, active only) and
 * how to sort them.
 */
public class TaskQuery
{
    private Integer firstResult;
    private Integer maxResult;
    private Long taskId;
    private String taskName;
    private boolean onlyActive;
    private String sortProperty;
    private boolean ascendingOrder = true;

    public Integer getFirstResult()
    {
        return firstResult;
    }

    public void setFirstResult(Integer firstResult)
    {
        this.firstResult = firstResult;
    }

    public Integer getMaxResult()
    {
        return maxResult;
    }

    public void setMaxResult(Integer maxResult)
    {
        this.maxResult = maxResult;
    }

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

    public boolean isOnlyActive()
    {
        return onlyActive;
    }

    public void setOnlyActive(boolean onlyActive)
    {
        this.onlyActive = onlyActive;
    }

    public String getSortProperty()
    {
        return sortProperty;
    }

    public void setSortProperty(String sortProperty)
    {
        this.sortProperty = sortProperty;
    }

    public boolean isAscendingOrder()
    {
        return ascendingOrder;
    }

    public void setAscendingOrder(boolean ascendingOrder)
    {
        this.ascendingOrder = ascendingOrder;
    }
}
