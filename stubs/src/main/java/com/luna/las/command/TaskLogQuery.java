package com.luna.las.command;

/**
 * Stand-in for the las server's TaskLogQuery: which task logs to list (page, log id, task id) and
 * how to sort them.
 */
public class TaskLogQuery
{
    private Integer firstResult;
    private Integer maxResult;
    private Long taskLogId;
    private Long taskId;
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

    public Long getTaskLogId()
    {
        return taskLogId;
    }

    public void setTaskLogId(Long taskLogId)
    {
        this.taskLogId = taskLogId;
    }

    public Long getTaskId()
    {
        return taskId;
    }

    public void setTaskId(Long taskId)
    {
        this.taskId = taskId;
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
