/*
 * Fills AbstractIiifQuartzJob's two hooks for collection imports: each createTask call returns a
 * new IiifCollectionImportTask, and getClassName gives that class's fully qualified name.
 */
package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.distribution.task.IiifCollectionImportTask;
import com.selmevia.publisher.distribution.task.IiifTask;

/**
 * The Quartz job of a IIIF collection import task.
 */
public class IiifQuartzCollectionImportJob extends AbstractIiifQuartzJob {

    @Override
    public IiifTask createTask() {
        return new IiifCollectionImportTask();
    }

    @Override
    public String getClassName() {
        return IiifCollectionImportTask.class.getName();
    }
}
