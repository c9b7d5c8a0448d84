package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifDiscoveryTask;
import com.selmevia.publisher.distribution.task.IiifTask;

import org.quartz.JobDataMap;

/**
 * The Quartz job of a IIIF change-discovery task. Every task it loads or creates runs with the
 * beans of iiif-task.xml.
 */
public class IiifQuartzDiscoveryJob extends AbstractIiifQuartzJob {

    @Override
    public IiifTask createTask() {
        return new IiifDiscoveryTask();
    }

    @Override
    protected void loadProperties(JobDataMap dataMap) {
        super.loadProperties(dataMap);
        ((AbstractIiifTask) task).setBeans(applicationContext);
    }

    @Override
    public String getClassName() {
        return IiifDiscoveryTask.class.getName();
    }
}
