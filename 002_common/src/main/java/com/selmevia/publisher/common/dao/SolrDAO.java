/*
 * Writes media records to Solr through the adapter: each entity becomes its Solr input document,
 * or just its id for deletes, and each write ends with a commit. The list forms send one batch
 * request and one commit, and send neither for an empty list. Lookups are left to subclasses.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.common.SolrInputDocument;

/**
 * Records kept as Solr documents. Every save and delete commits, so it is visible to the next
 * search.
 */
public abstract class SolrDAO<T extends PublisherMedia, ID extends Serializable> implements GenericDAO<T, ID>
{
    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Must be set before any call, as every method goes through it.
     */
    protected PublisherSolrServerAdapter solrServerAdapter;

    public void commitTransaction()
    {
        solrServerAdapter.commit();
    }

    @Override
    public T save(T entity)
    {
        // getSolrInputDocument builds the document on first use, storing the composite id as the
        // id field when none is set.
        solrServerAdapter.add(entity.getSolrInputDocument());
        commitTransaction();
        return entity;
    }

    public List<T> save(List<T> entities)
    {
        List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
        for (T entity : entities)
        {
            docs.add(entity.getSolrInputDocument());
        }
        if (!docs.isEmpty())
        {
            solrServerAdapter.batchAdd(docs);
            commitTransaction();
        }
        return entities;
    }

    @Override
    public void delete(T entity)
    {
        List<String> ids = new ArrayList<String>();
        // id() yields the same value that prepared documents carry as their id field.
        ids.add(entity.id());
        solrServerAdapter.deleteById(ids);
        commitTransaction();
    }

    public void delete(List<T> entities)
    {
        List<String> ids = new ArrayList<String>();
        for (T entity : entities)
        {
            ids.add(entity.id());
        }
        if (!ids.isEmpty())
        {
            solrServerAdapter.deleteById(ids);
            commitTransaction();
        }
    }

    public PublisherSolrServerAdapter getSolrServerAdapter()
    {
        return solrServerAdapter;
    }

    public void setSolrServerAdapter(PublisherSolrServerAdapter solrServerAdapter)
    {
        this.solrServerAdapter = solrServerAdapter;
    }
}
