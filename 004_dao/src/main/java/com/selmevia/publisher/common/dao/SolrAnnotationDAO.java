/*
 * Reads and deletes annotation documents in a Solr index, and turns each returned SolrDocument
 * into a PublisherAnnotation through prepareSerialization. Most searches build their filters the
 * same way. A visibility filter starts from the mgid:0 clause and adds the userId of a logged-in
 * User. It can then be narrowed to specific media ids. The main query comes from the deprecated
 * Lucene criteria parser, and its string form is rewritten for Solr before going to the inherited
 * solrServerAdapter. URI lookups and URI deletes split long lists into partitions, so each Solr
 * query holds a bounded number of OR clauses. Deletes commit after each deleteByQuery unless the
 * caller opts out.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchStringValue;
import com.selmevia.insight.core.domain.search.SearchValue;
import com.selmevia.insight.core.domain.search.lucene.AnnotationResultProcessor;
import com.selmevia.insight.core.domain.search.lucene.LuceneAnnotationSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaSearchCriteriaParser;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;
import com.selmevia.insight.core.domain.search.lucene.MediaResultProcessor;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.solr.AnnotationFacetQueryParams;
import com.selmevia.publisher.common.solr.SpatialQueryParams;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Query;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Annotation DAO keyed by Long. The Solr connection (solrServerAdapter), the shared logger and
 * commitTransaction come from SolrDAO, and every query here goes through that adapter.
 */
public class SolrAnnotationDAO extends SolrDAO<PublisherAnnotation, Long>
	implements AnnotationDAO {

    /**
     * Used only for debug traces of search results and facet values. Errors, timings and other
     * debug output go through the inherited logger.
     */
    private Log log = LogFactory.getLog(SolrAnnotationDAO.class);
    
    /**
     * Row cap for the manifest, canvas and collection URI lookups, applied to each partition of
     * the URI list. setMaxRowNum changes it for later calls.
     */
    public int maxRowNum = 10000;

    /**
     * Passed unchanged to every AnnotationResultProcessor and MediaResultProcessor built here. No
     * method in this class assigns it.
     */
    protected List<String> valueDelimeter;
    @Override
    public PublisherAnnotation findByPrimaryKey(Long id) {
    	return null;
    }


	/**
	 * Matches the media id with a plain query on the media id field. The id is escaped but not
	 * quoted, so characters such as spaces are backslash-escaped rather than matched as a phrase.
	 * Any exception is logged and the list built so far is returned, which is empty when the query
	 * itself fails.
	 */
	@Override
    public List<PublisherAnnotation> findByMediaId(String mediaId) {
    	List<PublisherAnnotation> pas = new ArrayList<PublisherAnnotation>();
		SolrQuery query = new SolrQuery();

		String queryStr = PublisherAnnotation.MEDIA_ID + ":" + ClientUtils.escapeQueryChars(mediaId);
		query.setQuery(queryStr);
		
		// Hard cap of 10000 rows, independent of maxRowNum.
		query.setRows(10000);
		
		try {
			QueryResponse rsp = solrServerAdapter.query(query);
			SolrDocumentList docs = rsp.getResults();
			if(docs!=null && docs.size()>0) {
				for(SolrDocument sDoc : docs) {
					PublisherAnnotation pa = new PublisherAnnotation();
					prepareSerialization(pa, sDoc);
					pas.add(pa);
				}
			}
		} catch(Exception e) {
			logger.error("Solr Query failed", e);
		}
    	
    	return pas;
    }

    /**
     * Returns null only for null criteria. Exceptions other than the two caught types reach the
     * caller. The two filters go in as separate filter queries, so Solr intersects them: a hit
     * must be visible and belong to one of the listed media ids. No start or row count is set, so
     * Solr's default page size applies.
     */
    public List<PublisherAnnotation> find( MediaSearchCriteria criteria) {
        if(criteria == null)
            return null;

        List<PublisherAnnotation> pas = new ArrayList<>();

        try {
            SolrQuery sq = new SolrQuery();
            Authenticable auth = criteria.getAuthenticable();
            // public annotations, plus the user's own ones when a user is logged in
            String filterQuery = "mgid:0";
            if(auth instanceof User)
                filterQuery += ( " OR userId:" + ((User)auth).getId());

            sq.addFilterQuery(filterQuery);

            List<String> idList = criteria.getSpecificMediaIds();
            if(idList != null) {
                filterQuery = "";
                for(String id : idList) {
                    // Example: ids a and b give ' mediaId:a OR mediaId:b'. The blank check keeps
                    // the first clause from getting a leading OR.
                    filterQuery += ((StringUtils.isBlank(filterQuery) ?  "" : " OR") + " mediaId" + ":" +
                            ClientUtils.escapeQueryChars(id));
                }
                sq.addFilterQuery(filterQuery);
            }

            // The parsed Query is turned back into text. id_sortable becomes mediaId, and each
            // tilde is escaped so Solr reads it as a literal character rather than fuzzy or
            // proximity syntax.
            Query query = LuceneSearchCriteriaParserDeprecated.getInstance().parse(criteria);
            String qq = query.toString();
            qq = StringUtils.replace(qq, "id_sortable", "mediaId");
            qq = StringUtils.replace(qq, "~", "\\~");
            sq.setQuery(qq);

            QueryResponse rsp = solrServerAdapter.query(sq);
            SolrDocumentList docs = rsp.getResults();
            if(docs != null && docs.size() >0 ) {
                for(SolrDocument sDoc : docs) {
                    PublisherAnnotation pm = new PublisherAnnotation();
                    prepareSerialization(pm, sDoc);
                    pas.add(pm);
                }
            }

        }catch (InvalidParameterException e) {
            logger.error(e);
        }catch (ParseException e) {
            logger.error(e);
        }

        return pas;

    }


    /**
     * Returns null only for null criteria. When there are no hits, or a caught exception occurs,
     * it returns an empty LuceneAnnotationSearchResult with no criteria set. Hits are grouped by
     * AnnotationResultProcessor using the criteria's collection limit, and the annotation search
     * field is registered as the display attribute. No sort fields are passed.
     */
    public AnnotationSearchResult findAnnotations(MediaSearchCriteria criteria, int offset,
    	int maximumNumberOfDocuments)  {
    	
        //for now, using the Lucene related classes
        LuceneAnnotationSearchResult toReturn = new LuceneAnnotationSearchResult();
        LuceneSearchResult result = null;
        if (criteria == null) {
            return null;
        }
        boolean reverse=false;
    	List<String> sortFields = null;
    	SpatialQueryParams spatialParams = null;
    	
        // Fields requested from Solr. Besides the ids, the search field and the group id, it asks
        // for XPOS, YPOS, FWIDTH, FHEIGHT, IMGWIDTH and IMGHEIGHT, which the result processor
        // receives with each hit.
        List<String> responseFields = new ArrayList<String>();
        responseFields.add(PublisherAnnotation.ANNOTATION_ID);
        responseFields.add(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
        responseFields.add(PublisherAnnotation.MEDIA_ID);
        responseFields.add(PublisherAnnotation.MEDIA_GROUP_ID);
        
        responseFields.add(PublisherAnnotation.XPOS);
        responseFields.add(PublisherAnnotation.YPOS);
        responseFields.add(PublisherAnnotation.FWIDTH);
        responseFields.add(PublisherAnnotation.FHEIGHT);

        responseFields.add(PublisherAnnotation.IMGWIDTH);
        responseFields.add(PublisherAnnotation.IMGHEIGHT);

         AnnotationResultProcessor processor = new AnnotationResultProcessor(valueDelimeter);

        try {
            Authenticable auth = criteria.getAuthenticable();
        	
            // Spatial criteria add Solr spatial params built from latitude, longitude and distance
            // in km. Otherwise null is passed and no spatial restriction applies.
            if(criteria.isSpatialSearch()) {
            	spatialParams = new SpatialQueryParams(null, criteria.getLatitude(), criteria.getLongtitude(), criteria.getDistanceInKm());
            }

            String filterQuery="mgid:0";
            if(auth instanceof User) {
            	filterQuery += " OR userId:" + ((User) auth).getId();
            }
            List<String> idList = criteria.getSpecificMediaIds();
            // A non-null id list narrows the visibility filter to the listed media. An empty list
            // leaves the visibility filter as it is.
            if(idList!=null) {
            	// Example: user 42 and ids a and b give '(mgid:0 OR userId:42) AND ( mediaId:"a"
            	// OR mediaId:"b")'. Ids are escaped and then quoted as phrases. The visibility
            	// part is parenthesised so its OR does not bind to the id clauses.
            	String visibilityQuery = filterQuery;
            	filterQuery = "";
            	for(String id : idList) {
                	filterQuery += (StringUtils.isBlank(filterQuery) ? "" : " OR")
                			+ " mediaId:\"" + ClientUtils.escapeQueryChars(id) + "\"";
            	}
            	filterQuery = StringUtils.isBlank(filterQuery) ? visibilityQuery : "(" + visibilityQuery + ") AND (" + filterQuery + ")";
            }
        	
            Query query = LuceneSearchCriteriaParserDeprecated.getInstance().parse(criteria);

            String queryStr = query.toString();

            // map the Lucene sort field to the Solr media id, escape tildes, then restore encoded ones
            queryStr = StringUtils.replace(queryStr, "id_sortable", "mediaId");
            queryStr = StringUtils.replace(queryStr, "~", "\\~");
            // Order matters. Tildes are escaped first, and then each literal 0x7e becomes a bare
            // tilde, so only those restored tildes keep their query meaning. Example: 'a~ b0x7e'
            // becomes 'a\~ b~'. Swapping the two lines would escape the restored tildes too.
            queryStr = StringUtils.replace(queryStr, "0x7e", "~");
            // One adapter call carries the rewritten query, the visibility filter, the optional
            // spatial params, the requested fields and the offset and maximumNumberOfDocuments
            // window.
            SolrDocumentList docs = solrServerAdapter.query(queryStr, filterQuery, spatialParams==null? null : spatialParams.getSolrParams(), responseFields, sortFields, reverse, offset, maximumNumberOfDocuments, false);
            if(docs!=null && docs.size()>0) {
            result = processor.processSolrDocumentList(docs, criteria.getCollectionLimit());
            log.debug("search result = " + result);
            // The result is replaced only when hits exist; otherwise toReturn keeps the empty
            // instance created at the start.
            toReturn = new LuceneAnnotationSearchResult(result);
            toReturn.addDisplayAttributeName(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
            toReturn.setSearchCriteria(criteria);
            }
        } catch(InvalidParameterException e) {
            logger.error(e);
        } catch (ParseException e) {
            logger.error(e);
        }

        return toReturn;
    }

    
    /**
     * Returns the media ids whose annotations match the criteria, read from facet values rather
     * than from documents. Only the visibility filter is applied; specific media ids in the
     * criteria are not used here. Returns null for null criteria and an empty list on caught
     * errors.
     */
    public List<String> findMediaIdsByAnnotation(MediaSearchCriteria criteria) {


        List<String> toReturn = new ArrayList<String>();
        if (criteria == null) {
            return null;
        }
    	SpatialQueryParams spatialParams = null;
    	
        List<String> responseFields = new ArrayList<String>();
        responseFields.add(PublisherAnnotation.ANNOTATION_ID);
        responseFields.add(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
        responseFields.add(PublisherAnnotation.MEDIA_ID);
        responseFields.add(PublisherAnnotation.MEDIA_GROUP_ID);

        try {
            Authenticable auth = criteria.getAuthenticable();
            
            // The facet field name and the two numbers go to AnnotationFacetQueryParams, whose
            // getSolrParams supplies the facet settings sent with the query.
            AnnotationFacetQueryParams facetParams = 
            		new AnnotationFacetQueryParams(
            				"_luna_fct_mediaId",
            				1,
            				100000);
        	
            if(criteria.isSpatialSearch()) {
            	spatialParams = new SpatialQueryParams(null, criteria.getLatitude(), criteria.getLongtitude(), criteria.getDistanceInKm());
            }

            String filterQuery="mgid:0";
            if(auth instanceof User) {
            	filterQuery += " OR userId:" + ((User) auth).getId();
            }
            
            
            Query query = LuceneSearchCriteriaParserDeprecated.getInstance().parse(criteria);

            String queryStr = query.toString();

            
            queryStr = StringUtils.replace(queryStr, "id_sortable", "mediaId");
            queryStr = StringUtils.replace(queryStr, "~", "\\~");
            queryStr = StringUtils.replace(queryStr, "0x7e", "~");
            // Passed as the row count of the facet query. The ids are taken only from facet
            // values, never from returned documents.
            int rowNum = 0;
            List<FacetField> facets = 
            		solrServerAdapter.facetQuery(
                            queryStr, 
                            filterQuery,
                            spatialParams==null? null : 
                            		spatialParams.getSolrParams()
                            , facetParams==null? null : 
                            		facetParams.getSolrParams()
            		      , rowNum);
            if(facets!=null && facets.size()>0) {
            	// Each facet value name is a media id, and its count is the number of matching
            	// annotations on that media. Ids are appended in the order Solr returns them,
            	// across all facet fields.
            	for(FacetField ff : facets) {
            		log.debug("facet = " + ff.getName() + " facet count: (# of media id's) " + ff.getValueCount());
            		List<FacetField.Count> counts = ff.getValues();
            		if(counts!=null) {
            			for(FacetField.Count c : counts) {
	                		log.debug("  name (media id): "+ c.getName() + " count (# of occurence within the media): " + c.getCount() );
	                		toReturn.add(c.getName());
            			}
            		}
            	}
            }
        } catch(InvalidParameterException e) {
            logger.error(e);
        } catch (ParseException e) {
            logger.error(e);
        }

        return toReturn;
    }

    /**
     * Builds its query directly from the criteria's string values on PublisherMedia's annotation
     * search field, filters to the criteria's collections and groups the hits with
     * MediaResultProcessor. No mgid or userId visibility filter is applied. Returns null for null
     * criteria or a caught InvalidParameterException.
     */
    public LuceneSearchResult findMediaIdsByAnnotationUsingParentDoc(MediaSearchCriteria criteria, int offset,
            int maximumNumberOfDocuments) {

        if (criteria == null) {
            return null;
        }
        
    	SpatialQueryParams spatialParams = null;
    	
        List<String> responseFields = new ArrayList<String>();
        responseFields.add(PublisherAnnotation.ANNOTATION_ID);
        responseFields.add(PublisherAnnotation.MEDIA_ID);
        responseFields.add(PublisherMedia.ANNOTATION_SEARCH_FIELD);

        try {
            if(criteria.isSpatialSearch()) {
            	spatialParams = new SpatialQueryParams(null, criteria.getLatitude(), criteria.getLongtitude(), criteria.getDistanceInKm());
            }

            // Example: collections c1 and c2 give MEDIA_COLLECTION_ID:"c1" OR
            // MEDIA_COLLECTION_ID:"c2", with the constant's value as the field name. With no
            // collection limit the filter stays empty.
            String filterQuery="";
            
            if(criteria.getCollectionLimit()!=null) {
                for (MediaCollection mc : criteria.getCollectionLimit()) {
                    // Collection ids are ORed, so a document in any listed collection matches.
                    filterQuery += (StringUtils.isNotBlank(filterQuery) ? " OR " : "")
                    		+ PublisherMedia.MEDIA_COLLECTION_ID + ":\"" + mc.getId() + "\"";
                }
            	
            }
            // Sort names come from the media criteria parser only when the criteria has sort
            // fields. reverse is set only for exactly one sort field with getSortOrder true, so
            // multi-field sorts are never reversed.
            List<String> sortFields = new ArrayList<String>();
            boolean reverse = false;
            if(criteria.getSortFields().size()>0) {
                    sortFields= LuceneMediaSearchCriteriaParser.getInstance().getSortFieldNames(criteria, null);
                }
                if(sortFields!=null && criteria.getSortFields().size()==1) {
                if(criteria.getSortOrder()) {
                        reverse=true;
                    }
                }


            // Only SearchStringValue entries contribute. Each is escaped and the entries are
            // ANDed, so a document must match every string; for example, foo and bar give
            // FIELD:foo AND FIELD:bar. Other value types are ignored, and without any string
            // values the query string stays empty.
            List<SearchFieldValue> searchFieldValues = criteria.getSearchFieldValues();
        	String queryStr = "";
        	for(SearchFieldValue sfv : searchFieldValues) {
        		for(SearchValue sv : sfv.getSearchValues()) {
        			if(sv instanceof SearchStringValue) {
        				queryStr += (StringUtils.isNotBlank(queryStr) ? " AND " : "") 
        						+  PublisherMedia.ANNOTATION_SEARCH_FIELD + ":" 
        								+ ClientUtils.escapeQueryChars(((SearchStringValue) sv).getStringValue()) ;
        			}
        		}
        	}

            MediaResultProcessor processor = new MediaResultProcessor(valueDelimeter);
            SolrDocumentList docs = solrServerAdapter.query(queryStr, filterQuery, spatialParams==null? null : spatialParams.getSolrParams(), responseFields, sortFields, reverse, offset, maximumNumberOfDocuments, 
            		false);
            return processor.processSolrDocumentList(docs, criteria.getCollectionLimit());
        } catch(InvalidParameterException e) {
            logger.error(e);
        } 
        return null;
    }

    /**
     * Uses the same filters and query rewriting as findAnnotations, but maps hits to
     * PublisherAnnotation objects instead of a grouped result, and asks only for the annotation id
     * field. Returns null for null criteria. Returns an empty list when nothing matches or a
     * caught exception occurs.
     */
    public List<PublisherAnnotation> find(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments)  {
    	
        if (criteria == null) {
            return null;
        }
        boolean reverse=false;
    	List<String> sortFields = null;
    	SpatialQueryParams spatialParams = null;
    	
        List<String> responseFields = new ArrayList<String>();
        responseFields.add(PublisherAnnotation.ANNOTATION_ID);
        
        List<PublisherAnnotation> pas = new ArrayList<PublisherAnnotation>();
        try {
            Authenticable auth = criteria.getAuthenticable();
        	
            if(criteria.isSpatialSearch()) {
            	spatialParams = new SpatialQueryParams(null, criteria.getLatitude(), criteria.getLongtitude(), criteria.getDistanceInKm());
            }

            String filterQuery="mgid:0";
            if(auth instanceof User) {
            	filterQuery += " OR userId:" + ((User) auth).getId();
            }
        	
            List<String> idList = criteria.getSpecificMediaIds();
            // As in findAnnotations, a non-null id list narrows the mgid/userId filter. An empty
            // list leaves that filter as it is.
            if(idList!=null) {
            	String visibilityQuery = filterQuery;
            	filterQuery = "";
            	for(String id : idList) {
                	filterQuery += (StringUtils.isBlank(filterQuery) ? "" : " OR") + " mediaId:\"" + ClientUtils.escapeQueryChars(id) + "\"";
            	}
            	filterQuery = StringUtils.isBlank(filterQuery) ? visibilityQuery : "(" + visibilityQuery + ") AND (" + filterQuery + ")";
            }
            Query query = LuceneSearchCriteriaParserDeprecated.getInstance().parse(criteria);

            String queryStr = query.toString();

            queryStr = StringUtils.replace(queryStr, "id_sortable", "mediaId");
            queryStr = StringUtils.replace(queryStr, "~", "\\~");
            queryStr = StringUtils.replace(queryStr, "0x7e", "~");
            SolrDocumentList docs = solrServerAdapter.query(queryStr, filterQuery, spatialParams==null? null : spatialParams.getSolrParams(), responseFields, sortFields, reverse, offset, maximumNumberOfDocuments, false);
            if(docs!=null && docs.size()>0) {
    			for(SolrDocument sDoc : docs) {
	            	PublisherAnnotation pm = new PublisherAnnotation();
	            	prepareSerialization(pm, sDoc);
	            	pas.add(pm);
    			}
            }
        } catch(InvalidParameterException e) {
            logger.error(e);
        } catch (ParseException e) {
            logger.error(e);
        }
        return pas;
    }
    
    /**
     * Returns the first annotation whose URI matches, or null. If several documents share the URI,
     * the one returned is whichever Solr lists first.
     */
    @Override
    public PublisherAnnotation findByAnnotationUri(String uri) {
    	List<String> uriList = new ArrayList<String>();
    	uriList.add(uri);
    	List<PublisherAnnotation> pas = this.findByUriList(uriList, PublisherAnnotation.ANNOTATION_URI, 0);
    	return pas==null || pas.isEmpty()? null : pas.get(0);
    }


    /**
     * This lookup and the canvas and collection lookups each wrap one URI in a list and cap every
     * partition at maxRowNum rows.
     */
    public List<PublisherAnnotation> findByManifestUri(String uri) {
    	List<String> uriList = new ArrayList<String>();
    	uriList.add(uri);
    	return this.findByUriList(uriList, PublisherAnnotation.MANIFEST_URI, maxRowNum);
    }


    public List<PublisherAnnotation> findByCanvasUri(String uri) {
    	List<String> uriList = new ArrayList<String>();
    	uriList.add(uri);
    	return this.findByUriList(uriList, PublisherAnnotation.CANVAS_URI, maxRowNum);
    }

    public List<PublisherAnnotation> findByCollectionUri(String uri) {
    	List<String> uriList = new ArrayList<String>();
    	uriList.add(uri);
    	return this.findByUriList(uriList, PublisherAnnotation.COLLECTION_URI, maxRowNum);
    }

	/**
	 * Uses partitions of 1000 clauses by default.
	 */
	public List<PublisherAnnotation> findByUriList(List<String> uriList, String fieldName, int rows) {
		return this.findByUriList(uriList, fieldName, rows, 1000);
	}
    
	/**
	 * ListUtils.partition yields consecutive sublists of at most maxClauseCount entries, so
	 * uriList must be non-null and maxClauseCount positive. Example: 2500 URIs with 1000 give
	 * three queries of 1000, 1000 and 500 clauses. rows limits each query separately, so the
	 * combined list can reach rows times the number of partitions, in partition order.
	 */
	public List<PublisherAnnotation> findByUriList(List<String> uriList, String fieldName, int rows, int maxClauseCount) {
		List<PublisherAnnotation> pms = new ArrayList<PublisherAnnotation>();
		List<List<String>> uriLists = ListUtils.partition(uriList, maxClauseCount);
		
		logger.info("****************************************************************************");
		logger.info("uriList.size(): " + uriList.size() + " # of partitiions: " + uriLists.size());
		logger.info("****************************************************************************");
		for(List<String> _uriList : uriLists) { 
			List<PublisherAnnotation> pmList= _findByClauses(_uriList, fieldName, rows);
			if(pmList!=null) {
				pms.addAll(pmList);
			}
		}
		logger.info("****************************************************************************");
		logger.info("Total pms: " + pms.size());
		logger.info("****************************************************************************");
		return pms;
	}

	/**
	 * Builds one OR query in which each term is escaped and quoted as a phrase on fieldName; terms
	 * a and b give fieldName:"a" OR fieldName:"b". A null or empty term list returns an empty list
	 * without querying. The elapsed time and document count are logged at info level.
	 */
	private List<PublisherAnnotation> _findByClauses(List<String> clauses, String fieldName, int rows) {
		long startTime = System.currentTimeMillis();
		List<PublisherAnnotation> pms = new ArrayList<PublisherAnnotation>();
		if(clauses == null || clauses.size() == 0 ) {
			return pms;
		}
		SolrQuery query = new SolrQuery();

		String queryStr = "";
		int i=0;
		for(String term : clauses) {
			if(i>0) {
				queryStr += " OR ";
			}
			queryStr += fieldName + ":\"" + ClientUtils.escapeQueryChars(term) + "\"";
			i++;
		}
		query.setQuery(queryStr);
		// rows of 0 or less leaves the row count unset, so Solr's default applies.
		// findByAnnotationUri passes 0 and therefore gets that default.
		if(rows>0) {
			query.setRows(rows);
		}
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		if(docs!=null && docs.size()>0) {
			for(SolrDocument sDoc : docs) {
				PublisherAnnotation pm = new PublisherAnnotation();
				prepareSerialization(pm, sDoc);
				pms.add(pm);
			}
		}
		logger.info("_findByTermList():" 
		     + (System.currentTimeMillis()-startTime)
		     + "ms #ofDocs:" + docs.size()
		     + " termList:" + clauses.size())
		;
		return pms;
		
	}


	/**
	 * Pages through every document with a match-all query starting at startIndex. A fetchSize of 0
	 * or less leaves Solr's default row count.
	 */
	@Override
    public List<PublisherAnnotation> findAll(int startIndex, int fetchSize) {
    	SolrQuery query = new SolrQuery();
    	List<PublisherAnnotation> pms = new ArrayList<PublisherAnnotation>();
    	
    	String queryStr = "*:*";
    	query.setQuery(queryStr);
    	query.setStart(startIndex);

    	if(fetchSize>0) {
    		query.setRows(fetchSize);
    	}
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		if(docs!=null && docs.size()>0) {
			for(SolrDocument sDoc : docs) {
				PublisherAnnotation pm = new PublisherAnnotation();
				prepareSerialization(pm, sDoc);
				pms.add(pm);
			}
		}

    	return pms;
    }


    @Override
    public List<PublisherAnnotation> findByExample(PublisherAnnotation exampleInstance,
                                               String[] excludeProperty) {
        return null;
    }


    /**
     * Copies into the annotation only the fields that PublisherMedia.isSerializableFields accepts,
     * logging each field at debug level first. A null or empty document leaves m untouched.
     */
    protected void prepareSerialization(PublisherAnnotation m, SolrDocument sDoc) {
    	if(sDoc==null || sDoc.size() == 0) {
    		return;
    	}
        for (String fieldName : sDoc.getFieldNames()) {
        	logger.debug("name = " + fieldName + ", value = " + sDoc.getFieldValue(fieldName));
        	if(PublisherMedia.isSerializableFields(fieldName)) {
        		m.addField(fieldName, sDoc.getFieldValue(fieldName));
        	}
        }
    }
    /**
     * Deletes every annotation of the collection by quoted, escaped id and then calls
     * commitTransaction. A null id deletes nothing.
     */
    @Override
    public void deleteByCollectionId(String collectionId) {
    	if(collectionId==null) {
    		return;
    	}
    	
    	String queryStr = PublisherAnnotation.MEDIA_COLLECTION_ID + ":\"" + ClientUtils.escapeQueryChars(collectionId) + "\"";
    	solrServerAdapter.deleteByQuery(queryStr);
    	commitTransaction();
    }

    /**
     * Deletes by quoted, escaped media id and then commits. A null id does nothing.
     */
    @Override
    public void deleteByMediaId(String mediaId) {
    	if(mediaId==null) {
    		return;
    	}
    	
    	String queryStr = PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(mediaId) + "\"";
    	solrServerAdapter.deleteByQuery(queryStr);
    	commitTransaction();
    }

	/**
	 * The two-argument form always commits.
	 */
	public void deleteByMediaIdAndSource(String mediaId, String source) {
		deleteByMediaIdAndSource(mediaId, source, true);
	}

	/**
	 * Deletes only annotations that match both the media id and the source. A null media id or a
	 * blank source deletes nothing, so this never widens to every source of a media. Passing
	 * commit false leaves the commit to the caller, for example to batch several deletes into one
	 * commit.
	 */
	public void deleteByMediaIdAndSource(String mediaId, String source, boolean commit) {
    	if(mediaId==null || StringUtils.isBlank(source)) {
    		return;
    	}
    	
    	String queryStr = PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(mediaId) + "\"";
    	queryStr += " AND " + PublisherAnnotation.SOURCE + ":\"" + ClientUtils.escapeQueryChars(source) + "\"";
    	solrServerAdapter.deleteByQuery(queryStr);
    	if(commit) {
    		commitTransaction();
    	}
	}

    /**
     * Ids of 0 or below delete nothing. Larger ids are written into the query unquoted, as plain
     * numbers.
     */
    @Override
    public void deleteByMediaGroupId(Long mgid) {
    	if(mgid<=0) {
    		return;
    	}
    	
    	String queryStr = PublisherAnnotation.MEDIA_GROUP_ID + ":" + mgid;
    	solrServerAdapter.deleteByQuery(queryStr);
    	commitTransaction();
    }


    /**
     * Deletes in partitions of 1000 URIs.
     */
    @Override
    public void deleteByUriList(List<String> uriList) {
    	this.deleteByUriList(uriList, 1000);
    }

/**
 * A null list does nothing. Each partition is deleted and committed on its own, so if a later
 * partition fails, the earlier ones stay deleted.
 */
public void deleteByUriList(List<String> uriList, int maxClauseCount) {
		
		if(uriList==null) {
    		return;
    	}
		List<List<String>> uriLists = ListUtils.partition(uriList, maxClauseCount);
		
		logger.info("****************************************************************************");
		logger.info("uriList.size(): " + uriList.size() + " # of partitiions: " + uriLists.size());
		logger.info("****************************************************************************");
		for(List<String> _uriList : uriLists) { 
			this._deleteByUriList(_uriList);
			logger.info("****************************************************************************");
			logger.info("Total _uriList: " + _uriList.size());
			logger.info("****************************************************************************");
		}
		
	}


    /**
     * Unlike the quoted clauses in _findByClauses, URIs here are escaped but not quoted, and all
     * of them are ORed into a single delete query.
     */
    private void _deleteByUriList(List<String> uriList) {
    	
		String queryStr = "";
		int i=0;
		for(String uri : uriList) {
			if(i>0) {
				queryStr += " OR ";
			}
			queryStr += PublisherAnnotation.ANNOTATION_URI + ":" + ClientUtils.escapeQueryChars(uri);
			i++;
		}
    	solrServerAdapter.deleteByQuery(queryStr);
    	commitTransaction();
    }


    /**
     * Counts through a filter query on a match-all query. Only numFound is read, so just one row
     * holding only the id field is fetched.
     */
    @Override
    public long getCountByCollectionId(String collectionId) {
    	String queryStr = PublisherAnnotation.MEDIA_COLLECTION_ID + ":" + ClientUtils.escapeQueryChars(collectionId);
		SolrQuery query = new SolrQuery();
		query.setFields(new String[]{PublisherAnnotation.ANNOTATION_ID});
		query.setRows(1);
		query.setQuery("*:*");
		query.addFilterQuery(
			new String[]{queryStr			});
		
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		return docs.getNumFound();
    	
    }

    /**
     * Same counting technique, filtered on the escaped media id.
     */
    @Override
    public long getCountByMediaId(String mediaId) {
    	
    	String queryStr = PublisherAnnotation.MEDIA_ID + ":" + ClientUtils.escapeQueryChars(mediaId);
		SolrQuery query = new SolrQuery();
		query.setFields(new String[]{PublisherAnnotation.ANNOTATION_ID});
		query.setRows(1);
		query.setQuery("*:*");
		query.addFilterQuery(
			new String[]{queryStr			});
		
		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		return docs.getNumFound();

    }


	@Override
	public List<PublisherAnnotation> findByUriList(List<String> uriList, int rows) {
		return null;
	}

	/**
	 * Delegates with no term restriction.
	 */
	public LuceneSearchResult findClosestByImageCoordinate(String mediaId, String imageCoordinate, int d, int rows, Authenticable auth) {
		return findClosestByImageCoordinate(mediaId, imageCoordinate, d, rows, auth, null);
	}

	/**
	 * Finds annotations on one media whose image coordinate lies within distance d of
	 * imageCoordinate. It uses Solr's geofilt with score set to distance and sorts on score, so
	 * hits are ordered by distance from the point. Returns null when nothing matches or an
	 * InvalidParameterException is caught.
	 */
	public LuceneSearchResult findClosestByImageCoordinate(String mediaId, String imageCoordinate, int d, int rows, Authenticable auth, List<String> terms) {
		LuceneSearchResult result = null;

        //for now, using the Lucene related classes
    	List<String> sortFields = Arrays.asList(new String[]{"score"});
        List<String> responseFields = new ArrayList<String>();
        responseFields.add(PublisherAnnotation.ANNOTATION_ID);
        responseFields.add(PublisherAnnotation.ANNOTATION_SEARCH_FIELD);
        responseFields.add(PublisherAnnotation.DISTANCE_SCORE);
        responseFields.add(PublisherAnnotation.MEDIA_ID);
        responseFields.add(PublisherAnnotation.IMG_COORD);

        responseFields.add(PublisherAnnotation.IMGHEIGHT);
        responseFields.add(PublisherAnnotation.IMGWIDTH);

        AnnotationResultProcessor processor = new AnnotationResultProcessor(valueDelimeter);

        try {
            String filterQuery="mgid:0";
            if(auth instanceof User) {
            	filterQuery += " OR userId:" + ((User) auth).getId();
            }

            // The visibility part is parenthesised before the media id is ANDed in. Example: user
            // 42 and media m1 give (mgid:0 OR userId:42) AND MEDIA_ID:"m1", with the constant's
            // value as the field name.
            if (StringUtils.isNotBlank(filterQuery)) {
                filterQuery = "(" + filterQuery + ") AND " + PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(String.valueOf(mediaId)) + "\"";
            }
            else {
            	filterQuery= " " + PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(String.valueOf(mediaId)) + "\"";
            }

            //add terms
            if(terms != null && terms.size() > 0) {
                // Terms are ORed on the annotation search field, and the group is ANDed onto the
                // filter. Example: terms x and y append ' AND  (FIELD:x OR FIELD:y) ', so a hit
                // needs at least one of the terms.
                String termStr = "";
                for(String t : terms) {
                	termStr += (StringUtils.isNotBlank(termStr) ? " OR " : "") 
                			+ PublisherAnnotation.ANNOTATION_SEARCH_FIELD 
                			+ ":" + ClientUtils.escapeQueryChars(t);
                }
                filterQuery += (StringUtils.isNotBlank(filterQuery) ? " AND " : "")
                		+ (StringUtils.isNotBlank(filterQuery) ? " (" : "")
            			+ termStr
                		+ (StringUtils.isNotBlank(filterQuery) ? ") " : "");
            }
            

        	SolrQuery query = new SolrQuery();
        	// The point is escaped for a double-quoted local param, and d is inserted as an
        	// integer. Only this SolrQuery's query string is used: it goes to the adapter as the
        	// main query, with offset 0 and rows as the result cap.
        	query.setQuery("{!geofilt score=distance sfield=" + PublisherAnnotation.IMG_COORD + " pt=\"" + escapeLocalParamValue(imageCoordinate) + "\" d=" + d + "}");

              SolrDocumentList docs = solrServerAdapter.query(query.getQuery(),
                      filterQuery, 
                      null,
                      responseFields, 
                      sortFields,
                      false,
                      0,
                      rows,
            		  false
                  );


            if(docs!=null && docs.size()>0) {
                log.debug("[dbg] query: " + query);
                log.debug("[dbg] doc size: " + docs.size());

            // No collection limit is applied when grouping these hits.
            result = processor.processSolrDocumentList(docs, null);
            log.debug("search result = " + result);
            }
        } catch(InvalidParameterException e) {
            logger.error(e);
        }

        return result;
	}


	/**
	 * Backslashes are doubled before quotes are escaped; the reverse order would double the
	 * backslashes just added for quotes. Example: text made of one backslash and one quote becomes
	 * two backslashes followed by a backslash and a quote.
	 */
	private static String escapeLocalParamValue(String value) {
		if(value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}


	/**
	 * Runs a caller-built query as it is and maps every returned document. Paging, fields and
	 * filters are up to the caller.
	 */
	public List<PublisherAnnotation> find(SolrQuery query) {
		
    	List<PublisherAnnotation> pms = new ArrayList<PublisherAnnotation>();

		QueryResponse rsp = solrServerAdapter.query(query);
		SolrDocumentList docs = rsp.getResults();
		if(docs!=null && docs.size()>0) {
			for(SolrDocument sDoc : docs) {
				PublisherAnnotation pm = new PublisherAnnotation();
				prepareSerialization(pm, sDoc);
				pms.add(pm);
			}
		}

    	return pms;
    	
	}


	/**
	 * Returns facet value names from a caller-built faceted query. It keeps only values with a
	 * non-zero count, taken from facet fields whose name starts with the fixed facet prefix. Null
	 * fields and fields without values are skipped, and a value found in two facet fields is added
	 * twice.
	 */
	public List<String> facets(SolrQuery query) {
		List<String> facets = new ArrayList<String>();
		logger.debug("query = " + query);
			QueryResponse rsp = solrServerAdapter.query(query);
			List<FacetField> ffs = rsp.getFacetFields();
			for(FacetField ff: ffs) {
				if(ff==null) {
					continue;
				}

				List<FacetField.Count> count = ff.getValues();
				if(count == null) {
					continue;
				}
				for(FacetField.Count c : count) {
					String name = c.getName();

					int num = (int)c.getCount();
					logger.debug("facet name = " + name + ", count = " + num);
					if(num==0 || !(ff.getName().startsWith("_luna_fct_"))) {
						continue;
					}
					facets.add(name);
				}
				
			}
		
		return facets;
	}


	public void setMaxRowNum(int maxRowNum) {
		this.maxRowNum = maxRowNum;
	}

}
