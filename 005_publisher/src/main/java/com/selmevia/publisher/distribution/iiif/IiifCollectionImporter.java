/*
 * Imports a IIIF collection: it fetches the collection JSON from orderedCollectionUrl, maps it to
 * a MediaCollection when none exists yet, then gathers its manifests and brings the stored
 * manifest state in line with them. initializeCollection must run before run(), because it sets
 * both thisCollection and the fetched iiifCollection that run() crawls. run() then works in a
 * fixed order: crawlCollection fills manifestList, checkManifests marks each manifest ACTIVE and
 * queues it, processManifests handles the queue in batches, checkDeletedManifests marks unseen
 * URIs INACTIVE and queues all inactive ones, and processDeletedManifests removes them. The
 * change-page methods do nothing here and return null.
 */
package com.selmevia.publisher.distribution.iiif;

import com.selmevia.insight.core.domain.ManifestIdMap;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangeObject;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.orion.editor.support.CollectionMapper;
import com.selmevia.publisher.common.dao.MediaDAO;

import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.sharedcanvas.Collection;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;

import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.util.CollectionUtils;

/**
 * Fetch a IIIF collection
 */
public class IiifCollectionImporter extends IiifResourceImporter {
    protected final Log logger = LogFactory.getLog(getClass());

    protected Collection iiifCollection;
    protected List<Manifest> manifestList = new ArrayList<>();

    public IiifCollectionImporter() {}

    /**
     * The DAO is stored in the inherited publicSolrDao field.
     */
    public IiifCollectionImporter(String orderedCollectionUrl, MediaDAO mediaDao) {
        this.orderedCollectionUrl = orderedCollectionUrl;

        this.publicSolrDao = mediaDao;
    }

    @Override
    public void initializeCollection(MediaCollection existing) {

        // An existing collection is kept as it is, but the IIIF collection is still fetched,
        // because run() crawls iiifCollection.
        thisCollection = existing;

        try {

            iiifCollection = getIiifCollection(orderedCollectionUrl);

            // A new MediaCollection is mapped only when no existing one was given and the fetch
            // succeeded.
            if (thisCollection == null && iiifCollection != null) {
                thisCollection = processCollection(iiifCollection);
            }
        } catch (Exception e) {
            // On failure thisCollection can stay null, and then existingFields is left untouched
            // below.
            logger.error("Fail to process collection: " + orderedCollectionUrl, e);
        }

        if (thisCollection != null) {

            logger.debug("initializeCollection(.): " + thisCollection.getId());

            // The field list falls back to an empty list so later code can add to it without a
            // null check.
            existingFields = thisCollection.getMediaFields();
            if (existingFields == null) {
                existingFields = new ArrayList<>();
            }
        }
    }

    /**
     * Start processing the manifests in the collection
     */
    @Override
    public void run() {
        // The crawl timestamp is set only once, so repeated runs keep the first value.
        if (currentCrawl == null) {
            currentCrawl = new Timestamp(System.currentTimeMillis());
        }

        // If the last processing finished before the last crawl started, the run switches to scan
        // mode.
        if (lastCrawl != null && lastProcessedAt != null && lastProcessedAt.before(lastCrawl)) {
            crawlMode = CRAWL_MODE_SCAN;
        }

        // The order matters: checkDeletedManifests compares against processedManifestIds, which
        // checkManifests fills. Any exception stops the remaining steps and is logged.
        try {

            crawlCollection(iiifCollection);

            // process manifests that were added or modified
            checkManifests();

            processManifests();

            // process deleted manifests
            checkDeletedManifests();

            // process manifests that were deleted
            processDeletedManifests();

        } catch (Exception e) {
            logger.error("Fail to process pages: " + orderedCollectionUrl, e);
        }
    }

    @Override
    public void processManifests() {
        // Returns at once when nothing is queued.
        if (CollectionUtils.isEmpty(manifestsToProcess)) {
            return;
        }

        // break into smaller list of 100 manifests for processing
        List<List<Manifest>> partitions = ListUtils.partition(manifestsToProcess, BATCH_SIZE_THRESHOLD);

        int count = 0;

        // Partitions follow BATCH_SIZE_THRESHOLD; with a threshold of 100, 250 manifests give
        // batches of 100, 100 and 50. A failed batch is logged and the rest still run, and the
        // queue is cleared afterwards either way.
        for (List<Manifest> list : partitions) {

            logger.debug("Processing list #" + ++count + " containing " + list.size() + " manifests");

            try {
                processManifests(list);
            } catch(Exception e) {
                logger.error("Could not process manifest list", e);
            }
        }

        // reset manifests
        manifestsToProcess.clear();
    }


    /**
     * Check what manifests are currently active
     * Set those that are not processed to inactive
     * Add inactive manifests to deletion list for deletion from index
     */
    public void checkDeletedManifests() {
        logger.info("Checking deleted manifests");

        // The keys are the manifest URI strings that checkManifests recorded during this run.
        Set<String> processedUris = processedManifestIds.keySet();

        logger.info("Processed URI count: " + (processedUris == null ? 0 : processedUris.size()));

        // get active manifests that were not processed
        List<String> activeUriList = resourceDiscoveryDao.getActiveUris(thisCollection.getId());

        // The active list is then reduced by the processed URIs; for example, active [a, b, c]
        // minus processed [a, c] leaves [b], the manifests no longer present in the collection.
        logger.info("Active URI count: " + (activeUriList == null ? 0 : activeUriList.size()));

        // did we process them all?
        activeUriList = ListUtils.subtract(activeUriList, new ArrayList<String>(processedUris));

        logger.info("Active URI count after substraction: " + (activeUriList == null ? 0 : activeUriList.size()));

        // if not then set them to inactive
        if (!CollectionUtils.isEmpty(activeUriList)) {
            // update the status of these
            for (String uri : activeUriList) {

                // A mapping is expected here because the URI came from this collection's active
                // list.
                ManifestIdMap m = resourceDiscoveryDao.getMappingByUri(uri, thisCollection.getId());

                m.setStatus(ManifestIdMap.Status.INACTIVE.getCode());

                resourceDiscoveryDao.updateStatus(m);
            }
        }

        /**
         * Add these to deletion list
         */
        List<String> inactiveUriList = resourceDiscoveryDao.getInactiveUris(thisCollection.getId());

        logger.info("Inactive URI count to be added for deletion from index: " + (inactiveUriList == null ? 0 : inactiveUriList.size()));

        // Everything returned as inactive for the collection is queued for removal from the index.
        deletionToProcess.addAll(inactiveUriList);
    }


    /**
     * Check whether manifests need to be processed
     */
    public void checkManifests() {
        // Nothing is checked or queued when the crawl found no manifests.
        if (!CollectionUtils.isEmpty(manifestList)) {

            // do lookup to see if exists
            for (Manifest m : manifestList) {

                URI uri = m.getIdentifier();

                // Mappings are looked up by URI string and collection id; when none exists, a new
                // one is created.
                ManifestIdMap mapping = resourceDiscoveryDao.getMappingByUri(uri.toString(), thisCollection.getId());

                if(mapping == null) {
                    mapping = new ManifestIdMap(thisCollection.getId(), uri.toString());
                }

                // Every crawled manifest is marked ACTIVE and saved, so a manifest that was
                // inactive before becomes active again.
                mapping.setStatus(ManifestIdMap.Status.ACTIVE.getCode());
                resourceDiscoveryDao.saveMapping(mapping);

                // Every crawled manifest is queued, whether or not it changed since the last run.
                manifestsToProcess.add(m);

                // Only the key is used in this code; it marks the URI as seen so
                // checkDeletedManifests will not deactivate it.
                processedManifestIds.put(m.getIdentifier().toString(), "");
            }
        }
    }

    /**
     * Crawl the collection and its first and next pages, each fetched from its id
     */
    public void crawlCollection(Collection c) {
        // A page without manifests but with a first page is replaced by that page; otherwise its
        // manifests are added. For example, a top page with first=p1, where p1 holds 2 manifests
        // and links next to p2 with 3, collects 5.
        List<Manifest> manifests = c.getManifests();

        if (CollectionUtils.isEmpty(manifests) && c.getFirst() != null) {
            crawlCollection(getIiifCollection(c.getFirst().getIdentifier().toString()));
        } else if (manifests != null) {
            manifestList.addAll(manifests);
        }

        // The next link is followed on every page, including the top one, so paging continues
        // until a page has no next.
        if (c.getNext() != null) {
            crawlCollection(getIiifCollection(c.getNext().getIdentifier().toString()));
        }

    }

    /**
     * Fetch IIIF collection from the endpoint
     */
    public Collection getIiifCollection(String uri) {
        IiifObjectMapper mapper = new IiifObjectMapper();

        Collection cc = null;

        try {
            // A failed fetch or parse is logged and returns null instead of throwing.
            cc = mapper.readValue(new URL(uri), Collection.class);
        } catch (Exception e) {
            logger.error("Could not get collection: " + uri, e);
        }

        return cc;

    }

    /**
     * Map collection from IIIF to collection object
     */
    public MediaCollection processCollection(Collection cc) {
        // Returns null when there is nothing to import: no members, manifests, sub-collections or
        // first page.
        if (cc == null || (cc.getMembers() == null && cc.getManifests() == null && cc.getCollections() == null
                && cc.getFirst() == null)) {
            return null;
        }

        logger.info("Processing collection: " + cc.getIdentifier());

        MediaCollection mc = null;

        // With a Luna schema, the collection is built from the schema and typed as a distribution;
        // otherwise it is mapped from the IIIF data as a public "iiif" collection.
        if (lunaSchema != null) {
            mc = CollectionMapper.createMediaCollection(lunaSchema);
            mc.setTotalMediaCount(cc.getTotal());
            mc.setCollectionType(MediaCollection.CollectionType.distribution.toString());
        } else {
            mc = MediaCollectionUtils.mapFrom(cc);

            mc.setStandardName("iiif");
            mc.setPublicCollection(true);

            if (cc.getTotal() != null) {
                mc.setTotalMediaCount(cc.getTotal());
            }

            // A missing theme defaults to "default".
            if (mc.getExtendedCollectionProperties().getTheme() == null) {
                mc.getExtendedCollectionProperties().setTheme("default");
            }
        }

        return mc;
    }

    /**
     * The change-page API is not used for IIIF collections, so these overrides do nothing or
     * return null.
     */
    @Override
    public void crawlPages(ChangePage page) {
    }

    @Override
    public ChangePage getPage(String uri) {
        return null;
    }

    @Override
    public ChangeObject processPage(ChangePage thisPage) {
        return null;
    }

    @Override
    public MediaCollection processCollection(ChangeCollection cc) {
        return null;
    }

    @Override
    public ChangeCollection getCollection(String uri) {
        return null;
    }


}
