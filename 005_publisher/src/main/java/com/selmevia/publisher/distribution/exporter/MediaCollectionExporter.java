package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.CollectionDistribution;

import java.io.File;
import java.util.List;

/**
 * Exports a media collection (its template and its media records) to a server, read from a
 * collection distribution.
 */
public interface MediaCollectionExporter {
	public boolean login();

	public void export(MediaCollection mediaCollection);

	public void export(List<PublisherMedia> pms);

	public void export(PublisherMedia pm);

	public void bulkExport(List<PublisherMedia> pms);

	public void deleteTemplate(String collectionId);

	public void deleteRecord(String mediaId);

	public void deleteRecords(List<String> mediaIds);

	public void deleteRecordsByCollection(String collectionId);

	/**
	 * The number of records the server holds for the collection, -1 when it gives no count.
	 */
	public long queryMediaCount(String collectionId);

	public void exportFromCollectionDistribution(List<String> mediaRecordEntryNames);

	public void commit();

	public MediaCollection readMediaCollection(String institutionId, long collectionId, long uniqueCollectionId);

	public PublisherMedia readMediaRecord(String entryName);

	public PublisherMedia readMediaRecord(int index);

	public PublisherMedia readMediaRecord(File file);

	public String getLoginURL();

	public void setLoginURL(String url);

	public String getTemplateURL();

	public void setTemplateURL(String url);

	public CollectionDistribution getCollectionDistribution();

	public void setCollectionDistribution(CollectionDistribution distribution);
}
