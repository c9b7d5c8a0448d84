package com.selmevia.publisher.distribution.task;

import com.selmevia.publisher.distribution.iiif.IiifCollectionImporter;
import com.selmevia.publisher.distribution.iiif.IiifResourceImporter;

import javax.persistence.Entity;

/**
 * A task that imports the manifests of a IIIF collection into its collection.
 */
@Entity
public class IiifCollectionImportTask extends AbstractIiifTask
{
    protected IiifResourceImporter createImporter()
    {
        return new IiifCollectionImporter();
    }
}
