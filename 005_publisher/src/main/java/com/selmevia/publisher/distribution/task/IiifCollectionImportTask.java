package com.selmevia.publisher.distribution.task;

import javax.persistence.Entity;

/**
 * A task that imports the manifests of a IIIF collection into its collection.
 */
@Entity
public class IiifCollectionImportTask extends AbstractIiifTask
{
    public void execute() throws Exception
    {
    }
}
