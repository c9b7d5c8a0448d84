package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.distribution.task.AbstractIiifTask;
import com.selmevia.publisher.distribution.task.IiifCollectionImportTask;
import com.selmevia.publisher.distribution.task.IiifTask;

import org.quartz.JobDataMap;

/**
 * The Quartz job of a IIIF collection import task. Every task it loads or creates runs with the
 * beans of iiif-task.xml.
 */
public class IiifQuartzCollectionImportJob extends AbstractIiifQuartzJob {

    @Override
    public IiifTask createTask() {
        return new IiifCollectionImportTask();
    }

    @Override
    protected void loadProperties(JobDataMap dataMap) {
        super.loadProperties(dataMap);
        ((AbstractIiifTask) task).setBeans(applicationContext);
    }

    @Override
    public String getClassName() {
        return IiifCollectionImportTask.class.getName();
    }
}
