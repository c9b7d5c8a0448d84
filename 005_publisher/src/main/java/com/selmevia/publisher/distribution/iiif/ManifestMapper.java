package com.selmevia.publisher.distribution.iiif;

import com.selmevia.insight.core.dao.jdbc.JdbcResourceDiscoveryDao;
import com.selmevia.insight.core.domain.ManifestIdMap;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;

import de.digitalcollections.iiif.model.MetadataEntry;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps IIIF manifests to media records of a collection: the manifest uri, the collection's id,
 * the institution and ids of the manifest's id map (made on first sight), the label and a field
 * per metadata entry (its values joined by "; "). A metadata label that is the display name of
 * one of the collection's fields (a Luna schema's) fills that field; other labels become field
 * names with their non-word characters turned into "_". Default terms fill the fields a manifest
 * leaves empty. The schema and media DAO given are not needed for this.
 */
public class ManifestMapper
{
    public static final String SOURCE_IIIF = "iiif";
    public static final String LABEL = "label";

    protected final Log logger = LogFactory.getLog(getClass());

    protected JdbcResourceDiscoveryDao resourceDiscoveryDao;
    protected MediaCollection collection;
    protected Map<String, Object> defaultTermList;
    protected Map<String, String> fieldNames = new HashMap<String, String>();

    public ManifestMapper(Schema schema, List<Manifest> manifests, MediaDAO mediaDao,
            JdbcResourceDiscoveryDao resourceDiscoveryDao, MediaCollection collection,
            Map<String, Object> defaultTermList)
    {
        this.resourceDiscoveryDao = resourceDiscoveryDao;
        this.collection = collection;
        this.defaultTermList = defaultTermList;
        if (collection.getMediaFields() != null)
        {
            for (MediaField mf : collection.getMediaFields())
            {
                fieldNames.put(mf.getDisplayName(), mf.getFieldName());
            }
        }
    }

    public List<PublisherMedia> mapFromManifests(List<Manifest> manifests)
    {
        List<PublisherMedia> pms = new ArrayList<PublisherMedia>();
        for (Manifest m : manifests)
        {
            pms.add(mapFromManifest(m));
        }
        return pms;
    }

    protected PublisherMedia mapFromManifest(Manifest m)
    {
        String uri = m.getIdentifier().toString();
        ManifestIdMap map = resourceDiscoveryDao.getMappingByUri(uri, collection.getId());
        if (map == null)
        {
            map = new ManifestIdMap(collection.getId(), uri);
            resourceDiscoveryDao.saveMapping(map);
        }
        PublisherMedia pm = new PublisherMedia();
        pm.addField(PublisherMedia.URI, uri);
        pm.addField(PublisherMedia.COLLECTION_ID, collection.getId());
        pm.addField(PublisherMedia.INSTITUTION_ID, map.getInstitutionId());
        pm.addField(PublisherMedia.OBJECT_ID, map.getId());
        pm.addField(PublisherMedia.MEDIA_ID, map.getId());
        pm.addField(PublisherMedia.SOURCE, SOURCE_IIIF);
        if (m.getLabel() != null)
        {
            pm.addField(LABEL, m.getLabelString());
        }
        if (m.getMetadata() != null)
        {
            for (MetadataEntry e : m.getMetadata())
            {
                String label = e.getLabelString();
                String name = fieldNames.containsKey(label) ? fieldNames.get(label) : label.replaceAll("\\W+", "_");
                pm.addField(name, String.join("; ", e.getValue().getValues()));
            }
        }
        if (defaultTermList != null)
        {
            for (Map.Entry<String, Object> t : defaultTermList.entrySet())
            {
                if (pm.getFieldValue(t.getKey()) == null)
                {
                    pm.addField(t.getKey(), t.getValue());
                }
            }
        }
        logger.debug("Mapped manifest " + uri + " to " + pm.id());
        return pm;
    }
}
