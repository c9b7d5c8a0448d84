/*
 * Writes PublisherMedia to Solr through SolrMediaDAO, then marks the matching AncillaryIndex row
 * in the database. Before each write it prepares the Solr input document. It adds a composite
 * id_sortable and a _sortable copy of every field that excludingPattern does not match. For Book
 * or MISC media with a full-text URL, it also fetches the text and removes characters XML does not
 * allow. After the Solr write, status is set to 10, and for SOURCE_INSIGHT media recordStatus
 * copies that status into the AncillaryIndex row inside its own transaction.
 */
package com.selmevia.publisher.dao;

import com.selmevia.publisher.common.dao.SolrMediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.common.util.net.LunaURLContent;
import com.selmevia.publisher.domain.AncillaryIndex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.common.SolrException;
import org.apache.xerces.util.XMLChar;

public class SolrServerMediaDAO extends SolrMediaDAO {

	/**
	 * Matches names that are present only if a record already has its sortable copies: exactly
	 * simpleSearchField, or any name ending in _sortable.
	 */
	protected Pattern adjustedRecordPattern = Pattern.compile("^simpleSearchField$|_sortable$");
	/**
	 * Lists the field names that get no _sortable copy: exactly simpleSearchField, id or
	 * referenceMediaId; names starting with _luna_, urlSize, urlSource or refUrlSize; and names
	 * ending in _dt.
	 */
	protected Pattern excludingPattern = Pattern.compile("^simpleSearchField$|^_luna_|^id$|^urlSize|^urlSource|^refUrlSize|^referenceMediaId$|_dt$");
	
    @Override
    public PublisherMedia findByPrimaryKey(Long id) {
        return null;
    }

    public List<PublisherMedia> findAll(int startIndex, int fetchSize) {
        return null;
    }

    @Override
    public List<PublisherMedia> findByExample(PublisherMedia exampleInstance, String[] excludeProperty) {
        return null;
    }

    @Override
    public PublisherMedia save(PublisherMedia entity) {
        // Document preparation and both extra-field steps all run before super.save, which
        // performs the Solr write.
        entity.prepareSolrInputDocument();
        addSortableFieldForBackwardCompatibility(entity);  
        addFullTextSearchFieldForBook(entity);
        
		entity = super.save(entity);

        AncillaryIndexDAO ancillaryIndexDAO = new HibernateAncillaryIndexDAO();

        // Status 10 is set only after the Solr write succeeds; recordStatus copies it into the
        // AncillaryIndex row, where it falls on the counted side of the >= 10 test in
        // numberOfIndexedEntries.
        entity.setStatus(10);
        try {
            
            if (PublisherMedia.SOURCE_INSIGHT.equals(entity.getSource())) {
            	recordStatus(entity, ancillaryIndexDAO);
            }

		 } catch(SolrException se) { 
		     // A SolrException is rethrown unchanged, without the database rollback that the other
		     // branch performs.
		     se.printStackTrace();
		     logger.debug(se.getMessage());
             throw se;
		     
 		} catch (Exception e) {
            // Any other failure, such as a database error inside recordStatus, rolls back the
            // current session before it is rethrown wrapped as an unchecked exception.
            DBUtil.rollback();
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        logger.debug("save(..): saved media: " + entity);
        return entity;
    }
    
	@Override
	public void delete(PublisherMedia entity) {
	    // The input document is prepared before super.delete, just as save prepares it before
	    // writing.
	    entity.prepareSolrInputDocument();
		super.delete(entity);
	}
	
    /**
     * The row is saved only when a matching one is found. Otherwise an error is logged, and the
     * transaction is still ended.
     */
    protected void recordStatus(PublisherMedia m, AncillaryIndexDAO ancillaryIndexDAO) {
    	// Each call opens and commits its own transaction, so in the list save every entity's row
    	// is committed separately.
    	ancillaryIndexDAO.beginTransaction();
    	
        // The media's objectId serves as the entityId key; a zero or negative mediaId or objectId
        // matches rows where that column is null, as mediaCriteria builds it.
        AncillaryIndex ai = ancillaryIndexDAO.findEntryByMedia(m.getInstitutionId(), Long.valueOf(m.getCollectionId()), m.getUniqueCollectionId(), m.getMediaId(), m.getObjectId());
        int prevStatus = 0;
        if (ai != null) {
            // prevStatus is kept only for the log line below.
            prevStatus = ai.getStatus();
            ai.setStatus(m.getStatus());
            ai.setLastIndexedDate(new Date());        
            ancillaryIndexDAO.save(ai);
            ancillaryIndexDAO.commitTransaction();
            logger.info("Saved an ancillary index for media id = " + ai.getMediaId() + " with the new status = " + ai.getStatus() + ", the previous status = " + prevStatus);   
        } else {
            logger.error("Could not find the AncillaryIndex record for media id: " + m.getMediaId());
            ancillaryIndexDAO.commitTransaction();
        }
 
    }
    

	protected void addSortableFieldForBackwardCompatibility(PublisherMedia pm) {
		logger.debug("populateAdditionalFields(..)");

		// Field names are collected first and the fields are added after the loop, so the set is
		// not changed while it is being iterated.
		Set<String> fieldnameSet = pm.getFieldNames();
		boolean alreadyAdjustedRecord = false;
		List<String> filedsNeedingToBeAdjusted = new ArrayList<String>();
		List<String> alreadyAdjustedFields = new ArrayList<String>();
		for (String fieldName : fieldnameSet) {

			Matcher matcher = adjustedRecordPattern.matcher(fieldName);
			Matcher excludingMatcher = excludingPattern.matcher(fieldName);

			try {

				// Both alternatives are anchored at the end of the name, so find succeeds at most
				// once per name; the name is recorded and the flag is set.
				while (matcher.find()) {
					alreadyAdjustedFields.add(fieldName);
					if (!alreadyAdjustedRecord) {
						alreadyAdjustedRecord = true;			
						break;
					}
				}

				boolean shouldExclude = false;
				// Each alternative is anchored, so a name such as "urlSizeThumb" is excluded while
				// "title" is kept.
				if (excludingMatcher.find()) {
					shouldExclude = true;				
				}

				if (!shouldExclude) {
					filedsNeedingToBeAdjusted.add(fieldName);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		// For example, institution "I", collection 2, unique collection 3, object 4 and media 5
		// give "I~2~3~4~5".
		pm.addField("id_sortable", pm.getInstitutionId() + "~" + pm.getCollectionId() + "~" + pm.getUniqueCollectionId() + "~" +pm.getObjectId() + "~" + pm.getMediaId());

		// A record that already has sortable fields only draws a warning; its fields still get
		// copies below.
		if (alreadyAdjustedRecord) {
			logger.warn("Check the data for PublisherMedia, id: " + pm.id()
					+ ". The fields and values might have been already adjusted for backward compatibility since the fields include: " + alreadyAdjustedFields);
		}

		for (String fieldName : filedsNeedingToBeAdjusted) {
			// For example, a field "title" gets a second field named "title" plus the _SORTABLE
			// suffix, with the same value.
			pm.addField(fieldName + PublisherMedia._SORTABLE, pm.getFieldValue(fieldName));
		}

		logger.debug("prepareSolrInputDocumentForBackwardCompatibility(..): prepared publisher media = " + pm);
	}
	
	protected void addFullTextSearchFieldForBook(PublisherMedia pm) {
	      pm.getSolrInputDocument();
	        // Nothing is added when fullTextUrl returns null.
	        String url = pm.fullTextUrl();
	        
	        if (url != null) {
	            LunaURLContent luc = new LunaURLContent();
	            String fieldValue = null;
	            try {
	                    logger.info("prepareSolrInputDocument(): obtaining fulltext data at: " + url);
	                    // Text is fetched only for mediaType "Book" or "MISC"; for any other type
	                    // fieldValue stays null and no field is added.
	                    if ("Book".equals(pm.getFieldValue("mediaType"))) {
	                        fieldValue = luc.bookText(url);
	                    } else if ("MISC".equals(pm.getFieldValue("mediaType"))) {
	                        logger.debug("exports full text index field value for misc.");
	                        fieldValue = luc.fullText(url);
	                    }
	                    if (fieldValue != null) {
	                        logger.info("prepareSolrInputDocument(): obtained fulltext data: length = " + fieldValue.length());    
	                    }
	            } catch (Exception e) {
	                    // A fetch failure is printed and swallowed, so the save goes on without
	                    // the full-text field.
	                    e.printStackTrace();
	            }
	            
	            if (fieldValue != null) {
                    // Characters that XML does not allow are removed from the fetched text before
                    // it is stored.
                    String newValue = stripInvalidXmlCharacters(fieldValue);
                    if (!newValue.equals(fieldValue)) {
                        logger.info("Invalid XML character(s) detected and removed!");
                        fieldValue = newValue;
                    }
                    pm.addField(PublisherMedia.FULL_TEXT_SEARCH_FIELD, fieldValue);
	            }   
	        }
	}

    @Override
    public List<PublisherMedia> save(List<PublisherMedia> entities) {
        // A null list returns null without touching Solr or the database.
        if (entities == null) {
            return null;
        }

        for (PublisherMedia entity : entities) {
            entity.prepareSolrInputDocument();
            addSortableFieldForBackwardCompatibility(entity);
            addFullTextSearchFieldForBook(entity);
        }
        
        // All documents are prepared before the single batch call to super.save, and statuses are
        // recorded only after that call returns.
        entities = super.save(entities);

        AncillaryIndexDAO ancillaryIndexDAO = new HibernateAncillaryIndexDAO();

        for (PublisherMedia entity : entities) {
            entity.setStatus(10);
            try {
                
                if (PublisherMedia.SOURCE_INSIGHT.equals(entity.getSource())) {
                    recordStatus(entity, ancillaryIndexDAO);
                }
                


            } catch (SolrException se) {
                se.printStackTrace();
                logger.debug(se.getMessage());
                // A failure on one entity stops the loop and propagates; rows already recorded for
                // earlier entities stay committed, because recordStatus commits per entity.
                throw se;
                
            } catch (Exception e) {
                DBUtil.rollback();
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return entities;
    }
    
    public static String stripInvalidXmlCharacters(String input)
    {
        StringBuilder sb = new StringBuilder();
        // The index advances by Character.charCount, so a surrogate pair is read as one code point
        // and is kept or dropped as a whole; a null input throws on input.length().
        for (int i = 0; i < input.length(); i += Character.charCount(input.codePointAt(i)))
        {
            int c = input.codePointAt(i);
            if (XMLChar.isValid(c))
            {
                sb.appendCodePoint(c);
            }
        }  
        return sb.toString();
    }

}
