/*
 * Fills AbstractIiifQuartzJob's two hooks for change discovery: each createTask call returns a new
 * IiifDiscoveryTask, and getClassName gives that class's fully qualified name.
 */
package com.selmevia.publisher.distribution.quartz;

import com.selmevia.publisher.distribution.task.IiifDiscoveryTask;
import com.selmevia.publisher.distribution.task.IiifTask;

/**
 * The Quartz job of a IIIF change-discovery task.
 */
public class IiifQuartzDiscoveryJob extends AbstractIiifQuartzJob {

    @Override
    public IiifTask createTask() {
        return new IiifDiscoveryTask();
    }

    @Override
    public String getClassName() {
        return IiifDiscoveryTask.class.getName();
    }
}
