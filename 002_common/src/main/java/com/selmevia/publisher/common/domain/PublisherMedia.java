/*
 * Keeps a media record as an insertion-ordered map of field names to values, and builds its
 * SolrInputDocument from that map on demand. The id, the typed getters and fullTextUrl all read
 * that same map, converting values as they go. Once the document is prepared, addField writes to
 * both the map and the document. setFields, or changes made through the map that getFields
 * returns, reach only the map until prepareSolrInputDocument runs again.
 */
package com.selmevia.publisher.common.domain;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.solr.common.SolrInputDocument;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A media record: named field values that become one Solr document. The record's ids are fields
 * too; its Solr id is institution~collection~uniqueCollection~object~media unless an id field is
 * given. As JSON it is its fields and status.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class PublisherMedia implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String ID = "id";
    public static final String INSTITUTION_ID = "institutionId";
    public static final String COLLECTION_ID = "mediaCollectionId";
    public static final String UNIQUE_COLLECTION_ID = "uniqueCollectionId";
    public static final String OBJECT_ID = "objectId";
    public static final String MEDIA_ID = "mediaId";
    public static final String SOURCE = "source";
    public static final String URI = "uri";
    public static final String FULL_TEXT_URL = "fullTextUrl";

    public static final String SOURCE_INSIGHT = "insight";
    public static final String _SORTABLE = "_sortable";
    /**
     * Equals mediaCollectionId_sortable, the name the DAO test facets and filters on.
     */
    public static final String MEDIA_COLLECTION_ID = COLLECTION_ID + _SORTABLE;
    public static final String FULL_TEXT_SEARCH_FIELD = "fullTextSearchField";
    public static final String ANNOTATION_SEARCH_FIELD = "annotationSearchField";

    protected Map<String, Object> fields = new LinkedHashMap<String, Object>();

    /**
     * Kept outside the field map, so it never reaches the Solr document.
     */
    protected int status;

    /**
     * Not Java-serialised: after deserialisation it is null, and getSolrInputDocument rebuilds it.
     */
    protected transient SolrInputDocument solrInputDocument;

    /**
     * Solr's computed score belongs to a search, not to the record.
     */
    public static boolean isSerializableFields(String fieldName)
    {
        // Null names are rejected as well.
        return fieldName != null && !"score".equals(fieldName);
    }

    /**
     * A field added after prepareSolrInputDocument goes into the prepared document as well.
     */
    public void addField(String name, Object value)
    {
        // A second addField with the same name replaces the earlier value in both the map and the
        // document.
        fields.put(name, value);
        if (solrInputDocument != null)
        {
            solrInputDocument.setField(name, value);
        }
    }

    public Object getFieldValue(String name)
    {
        return fields.get(name);
    }

    public Set<String> getFieldNames()
    {
        return fields.keySet();
    }

    public Map<String, Object> getFields()
    {
        return fields;
    }

    public void setFields(Map<String, Object> fields)
    {
        this.fields = fields;
    }

    public SolrInputDocument prepareSolrInputDocument()
    {
        // Storing the composite id first keeps the map and the document agreeing on the id.
        if (fields.get(ID) == null)
        {
            fields.put(ID, id());
        }
        // Each call builds a new document and replaces the one that addField keeps in step.
        solrInputDocument = new SolrInputDocument();
        for (Map.Entry<String, Object> e : fields.entrySet())
        {
            solrInputDocument.setField(e.getKey(), e.getValue());
        }
        return solrInputDocument;
    }

    public SolrInputDocument getSolrInputDocument()
    {
        return solrInputDocument == null ? prepareSolrInputDocument() : solrInputDocument;
    }

    public String id()
    {
        Object id = fields.get(ID);
        if (id != null)
        {
            return id.toString();
        }
        // Missing parts appear as null for strings and 0 for numbers: with only institutionId inst
        // and mediaCollectionId 7 set, the id is inst~7~0~0~0.
        return getInstitutionId() + "~" + getCollectionId() + "~" + getUniqueCollectionId() + "~" + getObjectId() + "~"
                + getMediaId();
    }

    public String fullTextUrl()
    {
        return stringValue(FULL_TEXT_URL);
    }

    public String getInstitutionId()
    {
        return stringValue(INSTITUTION_ID);
    }

    public String getCollectionId()
    {
        return stringValue(COLLECTION_ID);
    }

    public long getUniqueCollectionId()
    {
        return longValue(UNIQUE_COLLECTION_ID);
    }

    public long getObjectId()
    {
        return longValue(OBJECT_ID);
    }

    public long getMediaId()
    {
        return longValue(MEDIA_ID);
    }

    public String getSource()
    {
        return stringValue(SOURCE);
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    protected String stringValue(String name)
    {
        Object v = fields.get(name);
        return v == null ? null : v.toString();
    }

    protected long longValue(String name)
    {
        Object v = fields.get(name);
        // Numbers of any type are narrowed by longValue, so 3.9 gives 3. Other values are parsed
        // from their text, so "12" gives 12. A missing field gives 0, and non-numeric text throws
        // NumberFormatException.
        if (v instanceof Number)
        {
            return ((Number) v).longValue();
        }
        return v == null ? 0 : Long.parseLong(v.toString());
    }

    @Override
    public String toString()
    {
        // Prints the class name and the map, e.g. PublisherMedia{id=a, uri=b}.
        return getClass().getSimpleName() + fields;
    }
}
