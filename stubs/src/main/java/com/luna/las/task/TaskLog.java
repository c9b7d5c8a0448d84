package com.luna.las.task;

import java.util.Date;

/**
 * Stand-in for the las server's TaskLog: one entry of a task's history.
 */
public interface TaskLog
{
    Long getId();

    Date getStartTime();

    Date getEndTime();

    String getResult();

    String getNotes();
}
