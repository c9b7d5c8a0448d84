/*
 * Sends media collections and media records to a Luna server over HTTP, and reads collections and
 * records from a CollectionDistribution so they can be sent. login() must run first, because it
 * creates the LunaHttpClient that every export, delete, count and commit call uses; until then
 * lunaHttpClient is null. Each server operation pairs one configurable endpoint URL with one
 * client call. Reading goes through the CollectionDistribution, and
 * exportFromCollectionDistribution joins the two sides by reading each entry and posting it as a
 * single record.
 */
package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.http.LunaHttpClient;
import com.selmevia.publisher.common.domain.CommitRequest;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;
import com.selmevia.publisher.common.http.HttpClientFactory;
import com.selmevia.publisher.distribution.CollectionDistribution;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of Exporter that exports media collections to a luna server
 * (which could be a local luna service or a remote luna service)
 *
 */
public class LunaMediaCollectionExporter implements MediaCollectionExporter {

	protected String loginURL = "http://localhost:8180/las/login.htm";

	protected String templateURL = "http://localhost:8180/las/publisher/media/template";

	protected String mediaRecordURL = "http://localhost:8180/las/publisher/media/record";
	
	protected String mediaRecordsURL = "http://localhost:8180/las/publisher/media/records";

	protected String mediaCollectionRecordsURL = "http://localhost:8180/las/publisher/media/collection/records";

	protected HttpClientFactory httpClientFactory = null;

	private final Log logger = LogFactory.getLog(getClass());
	
	protected CollectionDistribution collectionDistribution;
	
	protected String authUsername;
	
	protected String authPassword;

	/**
	 * Matches a leading part followed by four tilde-separated digit groups, such as "abc~1~2~3~4";
	 * because callers use find(), a match anywhere inside the id is enough.
	 */
	protected Pattern lunaMediaIdPattern = Pattern.compile("(.+)~(\\d+)~(\\d+)~(\\d+)~(\\d+)");
	
	/**
	 * Package-visible and set only by login(), so it is shared by all server calls made after
	 * login.
	 */
	LunaHttpClient lunaHttpClient = null;

	
	private LunaMediaCollectionExporter() {
	}
	
	// override MediaCollectionExporter interface
	
	@Override
	public boolean login() {
		// The factory's product is cast to LunaHttpClient, so a factory that builds another client
		// type fails here with a ClassCastException; each call replaces any earlier client.
		lunaHttpClient = (LunaHttpClient) httpClientFactory.newInstance();
		boolean loggedIn = lunaHttpClient.login(loginURL, authUsername, authPassword);
		logger.warn("loggedIn = " + loggedIn);
		System.out.println("loggedIn = " + loggedIn);
		return loggedIn;
	}

	@Override
	public void export(MediaCollection mediaCollection) {
		// The server's response collection, not the one passed in, supplies the logged name.
		MediaCollection m = lunaHttpClient.postForMediaCollection(templateURL,
				mediaCollection);
		logger.info("export(): POST, Collection name "
				+ m.getCollectionName());
	}

	@Override
	public void export(List<PublisherMedia> pms) {
		// Sends one POST per record, in list order; bulkExport sends the whole list in a single
		// request instead.
		for (PublisherMedia pm : pms) {
			export(pm);
		}		
	}

	
	@Override
	public void export(PublisherMedia pm) {
		// POST the record
		PublisherMedia p = lunaHttpClient.postForMediaRecord(mediaRecordURL, pm);
		logger.debug("p = " + p);
	}

	
	
	@Override
	public void deleteTemplate(String lunaCollectionId) {
		
		lunaHttpClient.deleteCollection(templateURL, lunaCollectionId);
		
	}

	@Override
	public void deleteRecord(String lunaMediaId) {
		
		// Only ids that fit the Luna media id pattern are sent to the server; any other id is
		// logged and skipped without a request.
		Matcher matcher = lunaMediaIdPattern.matcher(lunaMediaId);
		boolean matched = false;

		try {
			if (matcher.find()) {
				matched = true;
			}	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(matched) {
			lunaHttpClient.deleteRecord(mediaRecordURL, lunaMediaId);
		} else {
			logger.info("deleteRecord(..): did not delete the media. given media id = " + lunaMediaId);

		}
		
	}


	@Override
	public void deleteRecords(List<String> lunaMediaIds) {
		
		List<String> idsToDelete = new ArrayList<String>();
		
		Matcher matcher = null;
		boolean matched = false;
		
		// weed out the luna media ids that do not match the pattern
		for(String lunaMediaId : lunaMediaIds) {
			// Each id is checked on its own, so non-matching ids are dropped while the rest still
			// go into the single batch delete below.
			matcher = lunaMediaIdPattern.matcher(lunaMediaId);
			
			try {
				if (matcher.find()) {
					idsToDelete.add(lunaMediaId);
				} else {
					logger.info("deleteRecords(..): did not delete the media. given media id = " + lunaMediaId);
				}	
				
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		// No request is made when no id matched, including when the input list is empty.
		if(idsToDelete.size() > 0) {
			String urlVariables = "";
			int count = 0;
			
			// Builds a comma-separated list, e.g. "a~1~2~3~4" and "b~5~6~7~8" become
			// "a~1~2~3~4,b~5~6~7~8", which is passed to the multi-record URL as one delete.
			for(String id : idsToDelete) {
				if(count > 0) {
					urlVariables += ",";
				}
				// construct the variable-string part of the URL
				urlVariables += id;
				count++;
			}
			
			lunaHttpClient.deleteRecord(mediaRecordsURL, urlVariables);
		}
		
	}		
	
	@Override
	public void bulkExport(List<PublisherMedia> pms) {
		PublisherMediaList publisherMediaList = new PublisherMediaList(pms);
		lunaHttpClient.postForMediaRecords(mediaRecordsURL, publisherMediaList);
		
	}
	

	
	@Override
	public void deleteRecordsByCollection(String collectionId) {
		
		lunaHttpClient.deleteRecordsByCollection(mediaCollectionRecordsURL, collectionId);
		
	}

	@Override
	public long queryMediaCount(String collectionId) {

		Long cnt = lunaHttpClient.getMediaCount(mediaCollectionRecordsURL, collectionId);
		
		// Returns -1 when the client gives back no count, so callers can tell a missing count
		// apart from zero.
		if(cnt == null) {
			return -1;
		} else {
			return cnt;
		}
	}

	@Override
	public void exportFromCollectionDistribution(List<String> mediaRecordEntryNames) {

		// the specified media record entry names, or all of them when none are specified
		List<String> entryNames = mediaRecordEntryNames != null ? mediaRecordEntryNames : getCollectionDistribution().entryNames();
		
		for(String entryName : entryNames) {
			// Entries whose names start with "collection" are skipped, so only media records get
			// posted; an empty but non-null list exports nothing, because only null falls back to
			// all entry names.
			if(entryName.startsWith("collection")) continue;
			PublisherMedia pm = readMediaRecord(entryName);
			export(pm);
		}
	}

	@Override
	public void commit() {
		// send a COMMIT request
		CommitRequest cr = new CommitRequest();
		// The commit is a PUT of a CommitRequest to the single-record URL, not to a separate
		// endpoint.
		lunaHttpClient.put(mediaRecordURL, cr);
		
	}

	@Override
	public MediaCollection readMediaCollection(String institutionId,
			long collectionId, long uniqueCollectionId) {
		// The three ids must be set and initInput() called before readMediaCollection(), since the
		// distribution reads from the input that these values select.
		collectionDistribution.setInstitutionId(institutionId);
		collectionDistribution.setCollectionId(collectionId);
		collectionDistribution.setUniqueCollectionId(uniqueCollectionId);
		
		collectionDistribution.initInput();
		
		return collectionDistribution.readMediaCollection();
	}

	@Override
	public PublisherMedia readMediaRecord(String entryName) {
		PublisherMedia pm = null;
		
		pm = collectionDistribution.readMediaRecord(entryName);
		logger.warn("readMediaRecord(String): publisher media = " + pm);
		
		return pm;
	}
	
	@Override
	public PublisherMedia readMediaRecord(int index) {
		PublisherMedia pm = null;
		
		pm = collectionDistribution.readMediaRecord(index);
		logger.warn("readMediaRecord(int): publisher media = " + pm);
		
		return pm;
	}

	
	@Override
	public PublisherMedia readMediaRecord(File file) {
		return collectionDistribution.readMediaRecord(file);
	}
	
	
	
	
		
	@Override
	public String getLoginURL() {
		return loginURL;
	}

	@Override
	public void setLoginURL(String url) {
		loginURL = url;
	}

	@Override
	public String getTemplateURL() {
		return templateURL;
	}

	@Override
	public void setTemplateURL(String url) {
		templateURL = url;
	}

	
	public void setHttpClientFactory(HttpClientFactory factory) {
		this.httpClientFactory = factory;
	}
	


	@Override
	public CollectionDistribution getCollectionDistribution() {
		return this.collectionDistribution;
	}

	@Override
	public void setCollectionDistribution(CollectionDistribution distribution) {
		this.collectionDistribution = distribution;
		
	}

	/**
	 * Reads a MediaCollection stored with Java serialization at the given path. It returns null
	 * when the file cannot be opened or read, or when the stored class is incompatible or cannot
	 * be found; in each of these cases the stack trace is printed.
	 */
	public static MediaCollection readMediaCollection(String filePath) {
		MediaCollection mc = null;
		FileInputStream fis = null;
		ObjectInputStream in = null;
		
		try {
			fis = new FileInputStream(filePath);
			in = new ObjectInputStream(fis);
			mc = (MediaCollection)in.readObject();
			in.close();
		} catch (InvalidClassException ice) {
			ice.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		} finally {
			// Closes the file stream even when creating or reading the ObjectInputStream failed.
			IOUtils.closeQuietly(fis);
		}
		
		return mc;
	}

	
	
	
	
	public String getAuthUsername() {
		return authUsername;
	}

	
	public void setAuthUsername(String authUsername) {
		this.authUsername = authUsername;
	}

	
	public String getAuthPassword() {
		return authPassword;
	}

	
	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}



	public String getMediaRecordURL() {
		return mediaRecordURL;
	}



	public void setMediaRecordURL(String mediaRecordURL) {
		this.mediaRecordURL = mediaRecordURL;
	}

	public String getMediaRecordsURL() {
		return mediaRecordsURL;
	}

	
	public void setMediaRecordsURL(String mediaRecordsURL) {
		this.mediaRecordsURL = mediaRecordsURL;
	}

	public String getMediaCollectionRecordsURL() {
		return mediaCollectionRecordsURL;
	}

	
	public void setMediaCollectionRecordsURL(String mediaCollectionRecordsURL) {
		this.mediaCollectionRecordsURL = mediaCollectionRecordsURL;
	}


}
