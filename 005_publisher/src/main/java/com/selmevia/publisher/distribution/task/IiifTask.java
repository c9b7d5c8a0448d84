/*
 * Persists what AbstractIiifTask.execute needs between scheduled runs: the uri it gives the
 * importer, the last-crawl time the crawl starts from, and the collection it passes to
 * initializeCollection. After a run, execute reloads the stored row by id and overwrites only
 * lastCrawl and collection with the importer's values, so every other field keeps what was saved.
 * The log set is replaced by a fresh ordered set at the start of each run.
 */
package com.selmevia.publisher.distribution.task;

import com.luna.las.task.Task;
import com.selmevia.insight.core.domain.MediaCollection;

import java.sql.Timestamp;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A scheduled IIIF task, stored with its schedule data, its logs, and what its next run needs:
 * the time of its last crawl and its collection. Each kind of task is a subclass, all in one table.
 */
@Entity
@Table(name = "iiif_task")
public abstract class IiifTask implements Task
{
    /**
     * Generated on first save; execute reloads the stored task by this key to write back the crawl
     * results.
     */
    @Id
    @GeneratedValue
    private Long id;
    /**
     * Also the key of the per-task locks in AbstractIiifTask, so two tasks with the same name
     * share one lock object.
     */
    private String name;
    @Column(length = 2000)
    private String uri;
    private String cronExpression;
    private String status;
    private String collectionName;
    private String institutionName;
    private String collectionType;
    /**
     * Handed to the importer as the point changes are crawled from, then replaced on the stored
     * row with the importer's value.
     */
    private Timestamp lastCrawl;
    @Lob
    private MediaCollection collection;
    // the logs' parent column belongs to this collection
    @OneToMany
    @JoinColumn(name = "parent_id")
    private Set<IiifTaskLog> taskLogs;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public String getCronExpression()
    {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression)
    {
        this.cronExpression = cronExpression;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getCollectionName()
    {
        return collectionName;
    }

    public void setCollectionName(String collectionName)
    {
        this.collectionName = collectionName;
    }

    public String getInstitutionName()
    {
        return institutionName;
    }

    public void setInstitutionName(String institutionName)
    {
        this.institutionName = institutionName;
    }

    public String getCollectionType()
    {
        return collectionType;
    }

    public void setCollectionType(String collectionType)
    {
        this.collectionType = collectionType;
    }

    public Timestamp getLastCrawl()
    {
        return lastCrawl;
    }

    public void setLastCrawl(Timestamp lastCrawl)
    {
        this.lastCrawl = lastCrawl;
    }

    public MediaCollection getCollection()
    {
        return collection;
    }

    public void setCollection(MediaCollection collection)
    {
        this.collection = collection;
    }

    public Set<IiifTaskLog> getTaskLogs()
    {
        return taskLogs;
    }

    public void setTaskLogs(Set<IiifTaskLog> taskLogs)
    {
        this.taskLogs = taskLogs;
    }
}
