package com.selmevia.publisher.distribution.iiif;

import com.fasterxml.jackson.core.JsonParseException;
import com.google.common.util.concurrent.RateLimiter;
import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.MediaSearchDao;
import com.selmevia.insight.core.dao.jdbc.JdbcResourceDiscoveryDao;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangeItem;
import com.selmevia.insight.core.domain.iiif.ChangeObject;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.domain.iiif.ChangeResource;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.support.CollectionMapper;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.IiifException;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Crawls an IIIF change-discovery ordered collection from its last page backwards and maps created
 * or updated manifests into the index in batches. Deletions are applied by URI. The crawl position
 * is kept in lastCrawl, lastProcessedAt and crawlMode, so one instance holds the state of one
 * crawl.
 */
public class IiifResourceImporter
{
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Default for batchSize; compared with >= in isTimeToCommit.
     */
    public static final int BATCH_SIZE_THRESHOLD = 100;

    public String orderedCollectionUrl;
    public Timestamp lastCrawl;
    public Timestamp currentCrawl;
    public Timestamp lastProcessedAt; // end time of the last activity item committed

    public boolean isLunaCollection = false;
    public Schema lunaSchema;

    public int batchSize = BATCH_SIZE_THRESHOLD; // it can be overriden per importer

    // for tracking activities, keyed by URI
    public Map<String, String> deletedManifestIds = new HashMap<String, String>();
    public Map<String, String> processedManifestIds = new HashMap<String, String>();

    // batch list, processed once it reaches the batch size
    public List<Manifest> manifestsToProcess = new ArrayList<Manifest>();

    // deletion list
    public List<String> deletionToProcess = new ArrayList<String>();

    public static final String SUPPORTED_IIIF_PRESENTATION_API_CONTEXT =
            "http://iiif.io/api/presentation/2/context.json";

    public static final String SUPPORTED_IIIF_DISCOVERY_API_CONTEXT =
            "http://iiif.io/api/discovery/0/context.json";

    public static final int CRAWL_MODE_SCAN = 1;
    public static final int CRAWL_MODE_READ = 2;

    protected MediaCollection thisCollection;
    protected ChangePage lastPage;
    protected int crawlMode = CRAWL_MODE_READ; // default is read unless modified based on time
    protected MediaSearchDao mediaSearchDao = null;
    protected MediaCollectionDao collectionDao = null;
    protected MediaDAO publicSolrDao = null;
    protected JdbcResourceDiscoveryDao resourceDiscoveryDao = null;

    protected List<MediaField> existingFields = null;
    protected Map<String, MediaField> fieldMap = new HashMap<String, MediaField>();
    protected Map<String, Object> defaultTermList;

    // the manifest rate limiter starts at the maximum rate. if a server provides a rate limit, the maximum is
    // lowered to it.
    public static final double RATE_MAXIMUM = 10.0;
    public static final double RATE_MINIMUM = 1.0;

    /**
     * 1000 * 60 * 15 = 900,000 ms.
     */
    public static final long RATE_CHANGE_INTERVAL_MILLI = (1000 * 60 * 15); // up the rate 1 per second every 15 minutes
    protected long lastRateChange = 0;

    protected double maxRate = RATE_MAXIMUM;
    protected double minRate = RATE_MINIMUM;
    /**
     * Starts at RATE_MAXIMUM permits per second; maxRate may be lowered later from server headers.
     */
    protected RateLimiter manifestRateLimiter = RateLimiter.create(maxRate);

    private boolean isRollBack = false;

    public IiifResourceImporter()
    {
        // no-op
    }

    // any non-default spring injected parameters should be injected externally via setters
    public IiifResourceImporter(String orderedCollectionUrl, MediaDAO mediaDao)
    {
        this.orderedCollectionUrl = orderedCollectionUrl;
        this.publicSolrDao = mediaDao;
    }

    /* Resolve collection (use existing, retrieve once), resolve state - last collection timestamp and use it for
     * crawling history */
    public void initializeCollection(MediaCollection existing)
    {
        this.thisCollection = existing;

        ChangeCollection cc;
        try
        {
            cc = getCollection(orderedCollectionUrl);
            // processCollection also runs when an existing collection is kept, because it is what
            // sets lunaSchema and isLunaCollection for later mapping.
            if (this.thisCollection == null && cc != null)
            {
                this.thisCollection = processCollection(cc);
            }
            else if (cc != null)
            {
                // the existing collection is kept, this only picks up the schema
                processCollection(cc);
            }
            ChangeObject obj = cc.getLast();
            lastPage = getPage(obj.getId());
        }
        catch (Exception e)
        {
            logger.error("Fail to process collection: " + this.orderedCollectionUrl, e);
            // Any failure here, including a collection that could not be read, is rethrown as
            // IiifException without the cause; the cause is only in the log above.
            throw new IiifException("Fail to process collection: " + this.orderedCollectionUrl);
        }

        if (this.thisCollection != null)
        {
            logger.debug("initializeCollection(.): " + this.thisCollection.getCollectionId());
            existingFields = this.thisCollection.getMediaFields();
            if (this.existingFields == null)
            {
                this.existingFields = new ArrayList<MediaField>();
            }

            // get latest lastProcessed
            if (lastProcessedAt == null)
            {
                ExtendedCollectionProperties eprops = thisCollection.getExtendedCollectionProperties();
                if (eprops instanceof SharedExtendedCollectionProperties)
                {
                    SharedExtendedCollectionProperties sprops = (SharedExtendedCollectionProperties) eprops;
                    lastProcessedAt = sprops.getLastProcessed();
                }
            }
        }
    }

    /**
     * Crawls the activity stream of the ordered collection, starting at its last page and moving back through
     * 'prev' pages until the last crawl is reached.
     */
    public void run()
    {
        // initialize
        if (currentCrawl == null)
        {
            // currentCrawl is set once per importer and becomes lastCrawl when the crawl ends, so
            // a crawl that runs a long time still uses its start time as the next cut-off.
            currentCrawl = new Timestamp(System.currentTimeMillis());
        }

        // if activities after the last crawl were processed (a crawl that did not finish), or there is no last
        // crawl but activities were processed, scan for new records first; otherwise default to CRAWL_MODE_READ.
        if (lastCrawl != null && lastProcessedAt != null && lastProcessedAt.after(lastCrawl) || lastCrawl == null
                && lastProcessedAt != null)
        {
            this.crawlMode = CRAWL_MODE_SCAN;
        }

        try
        {
            crawlPages(lastPage);
        }
        catch (Exception e)
        {
            logger.error("Fail to process pages: " + this.orderedCollectionUrl, e);
        }
    }

    public Schema getSchema(String uri)
    {
        Schema s = null;
        try
        {
            logger.debug("Getting schema: " + uri);
            // make valid dom4j document
            String content = IOUtils.toString(new URL(uri), "UTF-8");
            SAXReader reader = new SAXReader();
            // do not resolve external entities of remote documents
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(new StringReader(content));
            s = new Schema(null, doc);
            logger.debug("Received schema: " + s.toXML());
        }
        catch (Exception e)
        {
            logger.error("Could not get SharedSchema: " + uri, e);
        }
        // Returns null on any failure; processCollection turns that into an IiifException.
        return s;
    }

    /**
     * Elements named arrayElementName become "entity" when they carry eType, or "field" when they
     * carry fType. Children are fixed before their parent.
     */
    private void fixEntities(Element el, String arrayElementName)
    {
        // need to recurse through and find, then remove and replace any with eType into <entity>
        if (StringUtils.equals(el.getName(), arrayElementName) && el.attributeValue("eType") != null)
        {
            el.setName("entity");
        }
        else if (StringUtils.equals(el.getName(), arrayElementName) && el.attributeValue("fType") != null)
        {
            el.setName("field");
        }
        for (Element child : el.elements())
        {
            fixEntities(child, arrayElementName);
        }

        // fix improper deployment of entity arrays
        if ((StringUtils.equals(el.getName(), "entity") && el.attributeValue("eType") == null)
                || (StringUtils.equals(el.getName(), "field") && el.attributeValue("fType") == null))
        {
            Element parent = el.getParent();
            el.detach();

            for (Element child : el.elements())
            {
                child.detach();
                parent.add(child);
            }
        }
    }

    protected void upRate()
    {
        // The rate rises by 1.0 per call only while it is below maxRate, and only on the first
        // change or more than RATE_CHANGE_INTERVAL_MILLI after the previous change. Recovering
        // from 1.0 to 10.0 therefore takes nine steps spaced more than 15 minutes apart. If
        // maxRate was lowered below the current rate, the rate is clamped down at once.
        double currentRate = manifestRateLimiter.getRate();
        if (currentRate < maxRate && ((lastRateChange == 0)
                || ((System.currentTimeMillis() - lastRateChange) > RATE_CHANGE_INTERVAL_MILLI)))
        {
            logger.debug("Increasing rate to " + (currentRate + 1.0) + " requests/second");
            manifestRateLimiter.setRate(currentRate + 1.0);
            lastRateChange = System.currentTimeMillis();
        } // we can have a different max if a server change rate when being processed
        else if (currentRate > maxRate)
        {
            manifestRateLimiter.setRate(maxRate);
            lastRateChange = System.currentTimeMillis();
        }
    }

    public Manifest getManifest(String uri)
    {
        return getManifest(uri, true);
    }

    /**
     * Returns null when the manifest could not be fetched or parsed; callers skip null manifests.
     */
    public Manifest getManifest(String uri, boolean canRetry)
    {
        upRate();
        long startTime = System.currentTimeMillis();
        IiifObjectMapper mapper = new IiifObjectMapper();
        Manifest manifest = null;
        try
        {
            logger.debug("Get rate: " + manifestRateLimiter.getRate() + " Getting manifest: " + uri);

            // take a permit, this will block if permits are not available
            this.manifestRateLimiter.acquire();

            // get the input stream from the connection
            URLConnection conn = new URL(uri).openConnection();
            InputStream is = conn.getInputStream();

            // set the max rate by parsing out the header rate limits
            List<String> limit = conn.getHeaderFields().get("RateLimit-Limit");
            List<String> reset = conn.getHeaderFields().get("Ratelimit-Reset");
            if (CollectionUtils.isNotEmpty(limit) && CollectionUtils.isNotEmpty(reset))
            {
                try
                {
                    double rateLimit = Double.parseDouble(limit.get(0));
                    double rateReset = Double.parseDouble(reset.get(0));
                    logger.debug("Detected server rate limit: " + rateLimit + " requests/second");
                    logger.debug("Detected server rate reset: " + rateReset);
                    logger.debug("Current max rate: " + this.maxRate);
                    // The server's allowance is turned into requests per second, e.g.
                    // RateLimit-Limit 100 with Ratelimit-Reset 20 gives 5.0. maxRate is only ever
                    // lowered here, never raised, so the lowest limit seen during this importer's
                    // life stays in force.
                    if (this.maxRate > rateLimit / rateReset)
                    {
                        // assume that the reset interval is exactly the same as
                        // the limits interval
                        this.maxRate = rateLimit / rateReset;

                        logger.debug("Updated max rate to " + this.maxRate + " requests/second");
                    }
                }
                catch (Exception e)
                {
                    logger.error(e);
                }
            }

            manifest = mapper.readValue(is, Manifest.class);
        }
        catch (JsonParseException je)
        {
            logger.error("Not a valid json", je);
        }
        catch (FileNotFoundException fe)
        {
            logger.error("Manifest not exist: " + uri);
        }
        catch (IOException ioe)
        {
            logger.error("Could not get manifest: " + uri + ". Server not responding", ioe);

            // drop the manifest rate to the minimum (e.g. on a 429 error code or interim blocks);
            // upRate raises it again gradually on later calls
            logger.error("Reducing rate to " + minRate + " request/second");
            this.manifestRateLimiter.setRate(minRate);

            // retry once
            if (canRetry)
            {
                try
                {
                    // pause before retrying
                    logger.info("Pause for 10 seconds");
                    Thread.sleep(1000 * 10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                manifest = getManifest(uri, false);
            }
        }
        catch (Exception e)
        {
            logger.error("Could not parse JSON: " + uri, e);
        }
        logger.debug("getManifest() Time elapsed: " + (System.currentTimeMillis() - startTime) + "ms");

        return manifest;
    }

    /**
     * Returns null on any failure.
     */
    public ChangeCollection getCollection(String uri)
    {
        IiifObjectMapper mapper = new IiifObjectMapper();
        ChangeCollection cc = null;
        try
        {
            cc = mapper.readValue(new URL(uri), ChangeCollection.class);
        }
        catch (Exception e)
        {
            logger.error("Could not get collection: " + uri, e);
        }
        return cc;
    }

    /**
     * Returns null on any failure; crawlPages treats null as a page to retry.
     */
    public ChangePage getPage(String uri)
    {
        long startTime = System.currentTimeMillis();

        IiifObjectMapper mapper = new IiifObjectMapper();
        ChangePage cp = null;
        try
        {
            cp = mapper.readValue(new URL(uri), ChangePage.class);
        }
        catch (IOException e)
        {
            logger.error("Could not get page: " + uri, e);
        }
        catch (Exception e)
        {
            logger.error("Could not get page: " + uri, e);
        }
        logger.debug("getPage() Time Elapsed: " + (System.currentTimeMillis() - startTime) + "ms");
        return cp;
    }

    /**
     * Returns null when the collection has no last page. The first seeAlso matching both the
     * LunaCollectionSchema profile and application/xml supplies the schema. Failing to download it
     * throws instead of falling back to the plain IIIF mapping.
     */
    public MediaCollection processCollection(ChangeCollection cc)
    {
        if (cc == null || cc.getLast() == null)
        {
            // nothing to work on
            return null;
        }

        logger.info("Processing collection: " + cc.getId());
        MediaCollection mc = null;

        // luna collection? grab the schema
        List<ChangeResource> seeAlsos = cc.getSeeAlso();
        if (seeAlsos != null)
        {
            for (ChangeResource cr : seeAlsos)
            {
                // use schema in seeAlso
                if (StringUtils.equals(cr.getConformsTo(), "LunaCollectionSchema") && StringUtils.equals(cr.getFormat(),
                        "application/xml"))
                {
                    this.isLunaCollection = true;
                    this.lunaSchema = getSchema(cr.getId());
                    if (this.lunaSchema == null)
                    {
                        throw new IiifException("Could not download schema from: " + cr.getId());
                    }
                    break;
                }
            }
        }

        if (lunaSchema != null)
        {
            // A Luna schema gives a distribution collection built from the schema. Otherwise the
            // collection is mapped directly from the change collection, made public, and given the
            // "default" theme if it has none.
            mc = CollectionMapper.createMediaCollection(lunaSchema);
            mc.setTotalMediaCount(cc.getTotalItems());

            // import as published (distribution) data
            mc.setCollectionType(MediaCollection.CollectionType.distribution.toString());
        }
        else
        {
            mc = MediaCollectionUtils.mapFrom(cc);
            mc.setStandardName("iiif");
            mc.setPublicCollection(true);
            mc.setTotalMediaCount(cc.getTotalItems());
            if (mc.getExtendedCollectionProperties().getTheme() == null)
            {
                mc.getExtendedCollectionProperties().setTheme("default");
            }
        }
        return mc;
    }

    /* Iterate in this direction using 'prev' to always make certain the processing start from the earliest finish
     * time.
     * If the last crawl not exist or be null, all pages will be processed
     ***/
    public void crawlPages(ChangePage thisPage)
    {
        ChangeObject prevObj = null;
        boolean isContinue = true;

        int MAX_RETRY = 100; // allow a decent amount of time for the server to turn back on, after 100 retries,
        // assume the service is broken
        int retry = 0;

        IiifTaskLog taskLog = new IiifTaskLog();
        taskLog.setStartTime(new Date());
        // The same set is handed to the DAO and filled by processPage, so page logs come before
        // the crawl summary added at the end.
        Set<IiifTaskLog> progressLogs = new LinkedHashSet<IiifTaskLog>();
        this.resourceDiscoveryDao.setProgressLogs(progressLogs);

        do
        {
            try
            {
                prevObj = processPage(thisPage);

                // move back, but guard against server outage, pause for 15 seconds each time the page
                // could not be retrieved
                if (prevObj != null)
                {
                    ChangePage oldPage = thisPage;
                    thisPage = getPage(prevObj.getId());

                    // On a failed fetch the current page is restored and processed again after a
                    // 15 second pause; the ID maps make its items skip. After 100 consecutive
                    // failures (about 25 minutes of pauses) the null page is passed on,
                    // processPage returns null for it, and the loop ends.
                    if (thisPage == null && retry < MAX_RETRY)
                    {
                        if (retry < MAX_RETRY)
                        {
                            logger.error("Retry #" + retry + " Page Uri: " + prevObj.getId());
                            Thread.sleep(1000 * 15);

                            // put old page back
                            thisPage = oldPage;
                            retry++;
                        }
                        else
                        {
                            isContinue = false;
                        }
                    }
                    else
                    {
                        // reset the retry counter
                        retry = 0;
                    }
                }
            }
            catch (Exception e)
            {
                logger.error("Fail to process page: " + thisPage.getId(), e);
            }
        }
        while (prevObj != null && isContinue);

        // process deleted manifests (if any) in activity feed
        processDeletedManifests();

        // process whatever remains in the manifest list (less than commit threshold) and that have not yet been
        // committed
        processManifests();

        // If the last batch failed to save, lastCrawl is cleared, so the next run walks every page
        // instead of stopping at a timestamp. Otherwise this run's start time becomes the cut-off
        // for the next run, unless the crawl ended on a page it could not fetch: then lastCrawl
        // stays, so the next run goes back over the pages this one missed.
        if (isRollBack)
        {
            // failed to commit, clear lastCrawl
            this.lastCrawl = null;
        }
        else if (thisPage != null)
        {
            this.lastCrawl = this.currentCrawl;
        }

        // record the status in a task log
        String msg = "Create & Update Activities: " + processedManifestIds.size();
        msg += "<br/>Deletion Activities: " + deletedManifestIds.size();
        msg += "<br/>Last Crawl: " + (lastCrawl != null ? lastCrawl : "");
        msg += "<br/>Current Crawl: " + (currentCrawl != null ? currentCrawl : "");
        msg += "<br/>Last activity item timestamp: " + (lastProcessedAt != null ? lastProcessedAt : "");

        taskLog.setResult("in-progress");
        taskLog.setNotes(msg);
        taskLog.setEndTime(new Date());

        progressLogs.add(taskLog);

        logger.info("================================================");
        logger.info("Deletion Activities: " + deletedManifestIds.size());
        logger.info("Create & Update Activities: " + processedManifestIds.size());
        logger.info("Last Crawl: " + (lastCrawl != null ? lastCrawl : ""));
        logger.info("Current Crawl: " + (currentCrawl != null ? currentCrawl : ""));
        logger.info("Last activity item timestamp: " + (lastProcessedAt != null ? lastProcessedAt : ""));
        logger.info("================================================");
    }

    private Calendar parseDate(String time) throws ParseException
    {
        DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
        DateTime dateTime = parser.parseDateTime(time);
        Calendar c = Calendar.getInstance();
        c.setTime(dateTime.toDate());
        return c;
    }

    // Iterate over items in the reverse order, so that the earliest time finished can be checked
    public ChangeObject processPage(ChangePage cp)
    {
        if (cp == null || cp.getOrderedItems() == null)
        {
            return null;
        }

        logger.info("Proessing page: " + cp.getId());

        IiifTaskLog taskLog = new IiifTaskLog();
        taskLog.setStartTime(new Date());
        // crawlPages normally installs this set; one is created here only when processPage is
        // called on its own.
        Set<IiifTaskLog> progressLogs = this.resourceDiscoveryDao.getProgressLogs();
        if (progressLogs == null)
        {
            progressLogs = new LinkedHashSet<IiifTaskLog>();
            this.resourceDiscoveryDao.setProgressLogs(progressLogs);
        }

        // work backwards so the end times can be compared with the last crawl
        List<ChangeItem> items = cp.getOrderedItems();
        // Items are visited from the end of the page to the start. Together with the two ID maps,
        // this means the first activity seen for an object is the one that counts, and older
        // activities for the same object on this or earlier pages are skipped.
        for (int i = items.size() - 1; i >= 0; i--)
        {
            try
            {
                ChangeItem item = items.get(i);

                // use the end time to compare
                Calendar end = parseDate(item.getEndTime());

                // set the flag to get out of loop if previous crawl exists
                if (this.lastCrawl != null)
                {
                    Calendar last = Calendar.getInstance();
                    last.setTimeInMillis(this.lastCrawl.getTime());

                    // the item ended before the last crawl, so it has been handled already
                    if (end.before(last))
                    {
                        // A null return ends the walk back through 'prev' pages in crawlPages.
                        // Everything older is taken as covered by the previous crawl.
                        return null; // exit method, processing complete
                    }
                }

                ChangeObject obj = item.getObject();

                // A delete is dropped if the object was already deleted or already created or
                // updated by a newer activity in this crawl. The last branch runs only when obj is
                // non-null, so the null check in its log message always passes.
                if (StringUtils.equals(item.getType(), "Delete"))
                {
                    if (obj != null)
                    {
                        // if its been deleted, then leave it be
                        if (this.deletedManifestIds.containsKey(obj.getId()))
                        {
                            logger.info("Previously deleted, skipping: " + obj.getId());
                        }
                        // if its not been deleted, but it has been created/updated this crawl event, most recent
                        // change wins, and ignore deletion event
                        else if (this.processedManifestIds.containsKey(obj.getId()))
                        {
                            logger.info("Previously processed, must not delete: " + obj.getId());
                        }
                        // not contains in any of the lists, so add it
                        else
                        {
                            logger.debug("Added: " + (obj != null ? obj.getId() : "") + " for deletion");
                            this.deletedManifestIds.put(obj.getId(), "");
                            this.deletionToProcess.add(obj.getId());
                        }
                    }
                }
                else
                {
                    if (obj != null)
                    {
                        // While in scan mode, manifests are not fetched. The object is still
                        // recorded in processedManifestIds below, so its older activities are
                        // skipped. Read mode starts at the first item whose end time is at or
                        // before lastProcessedAt, and that item is itself fetched.
                        if (this.crawlMode == CRAWL_MODE_SCAN)
                        {
                            logger.debug("IN SCAN MODE");

                            Calendar current = parseDate(item.getEndTime());

                            if (this.lastProcessedAt != null)
                            {
                                Calendar last = Calendar.getInstance();
                                last.setTimeInMillis(this.lastProcessedAt.getTime());

                                if (current.before(last) || current.equals(last))
                                {
                                    // reached items already processed, turn off scan mode and move into READ
                                    // mode (reading every item on page)
                                    this.crawlMode = CRAWL_MODE_READ;
                                }
                            }
                        }

                        if (this.deletedManifestIds.containsKey(obj.getId()))
                        {
                            // if its been deleted, then leave it be
                            logger.info("Previously deleted, Skipping: " + obj.getId());
                        }
                        else if (this.processedManifestIds.containsKey(obj.getId()))
                        {
                            // already handled in this crawl, most recent change wins
                            logger.info("Previously processed, Skipping: " + obj.getId());
                        }
                        else
                        {
                            try
                            {
                                // in read mode, retrieve the manifest
                                if (this.crawlMode == CRAWL_MODE_READ)
                                {
                                    Manifest m = this.getManifest(obj.getId());
                                    if (m != null)
                                    {
                                        logger.info("Adding manifest: " + m.getIdentifier());
                                        this.manifestsToProcess.add(m);
                                    }
                                }

                                // The commit check also runs in scan mode. lastProcessedAt becomes
                                // the end time of the item that filled the batch, and
                                // processManifests persists it with the collection.
                                if (isTimeToCommit())
                                {
                                    Calendar current = parseDate(item.getEndTime());
                                    this.lastProcessedAt = new Timestamp(current.getTimeInMillis());

                                    // flush deletions before saving the batch
                                    processDeletedManifests();

                                    processManifests();
                                }

                                // mark as processed, also in scan mode
                                this.processedManifestIds.put(obj.getId(), "");
                            }
                            catch (Exception e)
                            {
                                logger.error("Could not process manifest: " + obj.getId(), e);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }

        String msg = "Create & Update Activities: " + processedManifestIds.size();
        msg += "<br/>Deletion Activities: " + deletedManifestIds.size();
        msg += "<br/>Last Crawl: " + (lastCrawl != null ? lastCrawl : "");
        msg += "<br/>Current Crawl: " + (currentCrawl != null ? currentCrawl : "");
        msg += "<br/>Last activity item timestamp: " + (lastProcessedAt != null ? lastProcessedAt : "");
        msg += "<br/>Current PageId: " + cp.getId();
        msg += "<br/>Items on page: " + items.size();

        taskLog.setResult("in-progress");
        taskLog.setNotes(msg);
        taskLog.setEndTime(new Date());

        progressLogs.add(taskLog);

        logger.info("================================================");
        logger.info("Deletion Activities: " + deletedManifestIds.size());
        logger.info("Create & Update Activities: " + processedManifestIds.size());
        logger.info("Last Crawl: " + (lastCrawl != null ? lastCrawl : ""));
        logger.info("Current Crawl: " + (currentCrawl != null ? currentCrawl : ""));
        logger.info("Last activity item timestamp: " + (lastProcessedAt != null ? lastProcessedAt : ""));
        logger.info("Current PageId: " + cp.getId());
        logger.info("Items on page: " + items.size());
        logger.info("================================================");

        return cp.getPrev();
    }

    public void processDeletedManifests()
    {
        if (this.deletionToProcess.size() > 0)
        {
            logger.debug("Deleting: " + this.deletionToProcess.size() + " items.");
            long startTime = System.currentTimeMillis();
            this.publicSolrDao.deleteByUriList(this.deletionToProcess);
            logger.debug("Deletion time: " + (System.currentTimeMillis() - startTime) + "ms");
            // The list is cleared only after deleteByUriList returns; if it throws, the URIs stay
            // queued for the next flush.
            this.deletionToProcess.clear();
        }
    }

    public void processManifests()
    {
        if (this.manifestsToProcess.size() > 0)
        {
            processManifests(this.manifestsToProcess);
            // The batch is cleared even when saving failed (failures are caught inside), so it is
            // not retried in this crawl. The failure shows only through isRollBack.
            this.manifestsToProcess.clear();
        }
    }

    public void processManifests(List<Manifest> manList)
    {
        if (!CollectionUtils.isEmpty(manList))
        {
            logger.info("Processing " + manList.size() + " manifests");
            ManifestMapper mapper = new ManifestMapper(lunaSchema, manList, publicSolrDao, resourceDiscoveryDao,
                    thisCollection, defaultTermList);
            List<PublisherMedia> pms = mapper.mapFromManifests(manList);
            boolean earlierBatchFailed = this.isRollBack;
            try
            {
                // The flag is set before writing and cleared only when both delete and save
                // succeed and no earlier batch of this crawl failed, so lastCrawl does not move
                // past a failed batch.
                this.rollBack();
                long startTime = System.currentTimeMillis();
                if (pms != null)
                {
                    logger.debug("Start deleting: " + pms.size() + " items");
                    // Existing records for these items are deleted first so that the save replaces
                    // them rather than adding to them.
                    this.publicSolrDao.delete(pms);

                    logger.debug("Deletion time: " + (System.currentTimeMillis() - startTime) + "ms");
                }
                startTime = System.currentTimeMillis();
                if (pms != null)
                {
                    logger.debug("Start saving: " + pms.size() + " items");
                    this.publicSolrDao.save(pms);

                    logger.debug("Save time: " + (System.currentTimeMillis() - startTime) + "ms");
                }
                this.isRollBack = earlierBatchFailed;
            }
            catch (Exception e)
            {
                this.rollBack();
                logger.error("Failed to save " + manList.size() + " manifests to Solr", e);
                if (logger.isDebugEnabled() && manList != null)
                {
                    logger.debug("Manifests to process:");
                    for (int i = 0; i < manList.size(); i++)
                    {
                        logger.debug("  uri: " + manList.get(i).getIdentifier().toString());
                    }
                }
            }

            // This runs even when the save failed, so the stored count always comes from what the
            // index holds. The long count is cast to int.
            try
            {
                // refresh the total count of the collection and save it
                long count = this.publicSolrDao.getCountByCollectionId(thisCollection.getId());
                thisCollection.setTotalMediaCount((int) count);

                // update each time to reflect latest date
                if (this.lastProcessedAt != null)
                {
                    // The extended properties must be SharedExtendedCollectionProperties here. Any
                    // other type makes the cast throw, and that exception is not caught below.
                    SharedExtendedCollectionProperties props =
                            (SharedExtendedCollectionProperties) thisCollection.getExtendedCollectionProperties();
                    props.setLastProcessed(lastProcessedAt);
                }
                this.resourceDiscoveryDao.updateOrSaveMediaCollection(thisCollection);
            }
            catch (InvalidParameterException e)
            {
                logger.error("Could not save collection.", e);
            }
            catch (SQLException e)
            {
                logger.error("Could not save collection.", e);
            }
        }
    }

    public String getOrderedCollectionUrl()
    {
        return orderedCollectionUrl;
    }

    public void setOrderedCollectionUrl(String orderedCollectionUrl)
    {
        this.orderedCollectionUrl = orderedCollectionUrl;
    }

    public Timestamp getLastCrawl()
    {
        return lastCrawl;
    }

    public void setLastCrawl(Timestamp lastCrawl)
    {
        this.lastCrawl = lastCrawl;
    }

    private boolean isTimeToCommit()
    {
        // With the default batchSize of 100, a commit happens when the 100th manifest is queued. A
        // batchSize of 0 or less commits after every item.
        return this.manifestsToProcess.size() >= this.batchSize;
    }

    public MediaCollection getThisCollection()
    {
        return thisCollection;
    }

    public void setMediaSearchDao(MediaSearchDao mediaSearchDao)
    {
        this.mediaSearchDao = mediaSearchDao;
    }

    public void setCollectionDao(MediaCollectionDao collectionDao)
    {
        this.collectionDao = collectionDao;
    }

    public void setMediaDao(MediaDAO mediaDao)
    {
        this.publicSolrDao = mediaDao;
    }

    public int getCrawlMode()
    {
        return crawlMode;
    }

    public void setCrawlMode(int crawlMode)
    {
        this.crawlMode = crawlMode;
    }

    public void addField(MediaField mf)
    {
        // thisCollection and its media field list must be non-null here.
        this.thisCollection.getMediaFields().add(mf);
        this.fieldMap.put(mf.getFieldName(), mf);
    }

    public void setThisCollection(MediaCollection thisCollection)
    {
        this.thisCollection = thisCollection;
    }

    public void setResourceDiscoveryDao(JdbcResourceDiscoveryDao resourceDiscoveryDao)
    {
        this.resourceDiscoveryDao = resourceDiscoveryDao;
    }

    public void setDefaultTermList(Map<String, Object> defaultTermList)
    {
        this.defaultTermList = defaultTermList;
    }

    public void setBatchSize(int batchSize)
    {
        this.batchSize = batchSize;
    }

    private void rollBack()
    {
        this.isRollBack = true;
    }
}
