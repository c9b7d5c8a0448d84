package com.luna.las.task;

/**
 * Stand-in for the las server's Task: a named unit of scheduled work.
 */
public interface Task
{
    void execute() throws Exception;
}
