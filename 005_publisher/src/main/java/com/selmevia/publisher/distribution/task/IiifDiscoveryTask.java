package com.selmevia.publisher.distribution.task;

import com.selmevia.publisher.distribution.iiif.IiifResourceImporter;

import javax.persistence.Entity;

/**
 * A task that reads a IIIF change-discovery stream into its collection, crawling what changed
 * since its last crawl.
 */
@Entity
public class IiifDiscoveryTask extends AbstractIiifTask
{
    protected IiifResourceImporter createImporter()
    {
        return new IiifResourceImporter();
    }
}
