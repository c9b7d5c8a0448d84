package com.luna.las.command;

/**
 * Stand-in for the las server's Schedule: when a task runs, as a cron expression or as the
 * seconds, minutes, hours, days (of the month, or of the week when weekly) and months it runs at.
 */
public class Schedule
{
    private String cronExpression;
    private String[] seconds;
    private String[] minutes;
    private String[] hours;
    private boolean weekly;
    private String[] month;
    private String[] dayOfMonth;
    private String[] dayOfWeek;

    public String getCronExpression()
    {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression)
    {
        this.cronExpression = cronExpression;
    }

    public String[] getSeconds()
    {
        return seconds;
    }

    public void setSeconds(String[] seconds)
    {
        this.seconds = seconds;
    }

    public String[] getMinutes()
    {
        return minutes;
    }

    public void setMinutes(String[] minutes)
    {
        this.minutes = minutes;
    }

    public String[] getHours()
    {
        return hours;
    }

    public void setHours(String[] hours)
    {
        this.hours = hours;
    }

    public boolean isWeekly()
    {
        return weekly;
    }

    public void setWeekly(boolean weekly)
    {
        this.weekly = weekly;
    }

    public String[] getMonth()
    {
        return month;
    }

    public void setMonth(String[] month)
    {
        this.month = month;
    }

    public String[] getDayOfMonth()
    {
        return dayOfMonth;
    }

    public void setDayOfMonth(String[] dayOfMonth)
    {
        this.dayOfMonth = dayOfMonth;
    }

    public String[] getDayOfWeek()
    {
        return dayOfWeek;
    }

    public void setDayOfWeek(String[] dayOfWeek)
    {
        this.dayOfWeek = dayOfWeek;
    }
}
