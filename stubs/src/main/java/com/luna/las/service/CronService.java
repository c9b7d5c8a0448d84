package com.luna.las.service;

import com.luna.las.command.Schedule;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the las server's CronService: builds a schedule's Quartz cron expression
 * ("seconds minutes hours day-of-month month day-of-week") from its fields. Missing seconds and
 * minutes mean 0, other missing fields every value; a weekly schedule is bound by its days of the
 * week, any other by its days of the month.
 */
public class CronService
{
    public void populateCronExpression(Schedule schedule)
    {
        String days = join(schedule.isWeekly() ? schedule.getDayOfWeek() : schedule.getDayOfMonth(), "*");
        schedule.setCronExpression(join(schedule.getSeconds(), "0") + " " + join(schedule.getMinutes(), "0") + " "
                + join(schedule.getHours(), "*") + " " + (schedule.isWeekly() ? "?" : days) + " "
                + join(schedule.getMonth(), "*") + " " + (schedule.isWeekly() ? days : "?"));
    }

    protected String join(String[] values, String none)
    {
        return values == null || values.length == 0 ? none : StringUtils.join(values, ",");
    }
}
