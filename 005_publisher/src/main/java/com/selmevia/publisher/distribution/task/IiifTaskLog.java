/*
 * Holds one entry of a task's run log, copied by AbstractIiifTask.execute from the
 * resource-discovery DAO's progress logs into the task's taskLogs. The row's parent_id is filled
 * through the owning task's @OneToMany join column when that log set is saved.
 */
package com.selmevia.publisher.distribution.task;

import com.luna.las.task.TaskLog;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One entry of a IIIF task's log: when a step ran, its result and notes. The task's log set writes
 * the parent column; parent reads it.
 */
@Entity
@Table(name = "iiif_task_log")
public class IiifTaskLog implements TaskLog
{
    @Id
    @GeneratedValue
    private Long id;
    private Date startTime;
    private Date endTime;
    private String result;
    @Lob
    private String notes;
    /**
     * Mapped read-only on the same column (insertable and updatable false), so changing this field
     * never moves an entry to another task; lazy fetch loads the task only when it is first
     * accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id", insertable = false, updatable = false)
    private IiifTask parent;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    public Date getEndTime()
    {
        return endTime;
    }

    public void setEndTime(Date endTime)
    {
        this.endTime = endTime;
    }

    public String getResult()
    {
        return result;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }
}
