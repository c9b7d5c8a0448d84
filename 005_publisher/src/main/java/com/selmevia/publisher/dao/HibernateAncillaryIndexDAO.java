/*
 * Reads AncillaryIndex rows through Hibernate, using the session that DBUtil.getCurrentSession()
 * returns, and splits them by a numeric status against a threshold of 10 (6 in
 * unarchivedCountMap). The single-row lookup by media builds its filter in mediaCriteria. The list
 * lookups filter by institution and collection, plus either uniqueCollectionId or vcId, and the
 * count methods aggregate with HQL. No method here opens or commits a transaction, so a caller
 * such as SolrServerMediaDAO.recordStatus begins one through the inherited DAO methods before
 * calling in and commits afterwards.
 */
package com.selmevia.publisher.dao;

import com.selmevia.publisher.common.dao.HibernateDAO;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.domain.AncillaryIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

public class HibernateAncillaryIndexDAO extends HibernateDAO<AncillaryIndex,Long> implements AncillaryIndexDAO {

    /**
     * The logger is created from getClass(), so a subclass logs under its own class name.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    public HibernateAncillaryIndexDAO() {
        // The entity class passed to HibernateDAO becomes the persistentClass that every Criteria
        // query below is built on.
        super(AncillaryIndex.class);
    }

    @Override
    public AncillaryIndex findEntryByMedia(String institutionId, long collectionId, long uniqueCollectionId, long mediaId, long entityId) {
        AncillaryIndex ai = null;
        Criteria crit = DBUtil.getCurrentSession().createCriteria(persistentClass);
        crit = mediaCriteria(crit, institutionId, collectionId, uniqueCollectionId, mediaId, entityId);
        ai = (AncillaryIndex) crit.uniqueResult();
        if (ai != null) {
            logger.debug("findEntryByMedia(..): recache = " + ai.getRecache() + ", institutionId = " + institutionId + ", collectionId = " + collectionId + ", uniqueCollectionId = " + uniqueCollectionId + ", mediaId = " + mediaId);
        }
        return ai;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<AncillaryIndex> findUnindexedEntries(String institutionId, long collectionId, long uniqueCollectionId) {
        Criteria crit = DBUtil.getCurrentSession().createCriteria(persistentClass);
        crit.add(Restrictions.eq("institutionId", institutionId));
        crit.add(Restrictions.eq("collectionId", collectionId));
        crit.add(Restrictions.eq("uniqueCollectionId", uniqueCollectionId));
        // The strict less-than leaves out any row with status 10 or above, which is the same
        // boundary as the >= 10 test in numberOfIndexedEntries, so the two sides never overlap.
        crit.add(Restrictions.lt("status", 10));
        return crit.list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<AncillaryIndex> findUnindexedEntries(String institutionId, long collectionId, String vcId) {
        Criteria crit = DBUtil.getCurrentSession().createCriteria(persistentClass);
        crit.add(Restrictions.eq("institutionId", institutionId));
        crit.add(Restrictions.eq("collectionId", collectionId));
        crit.add(Restrictions.eq("vcId", vcId));
        crit.add(Restrictions.lt("status", 10));
        return crit.list();
    }

    @Override
    public Map<String, Long> unindexedCountMap() {
        Map<String, Long> map = new HashMap<String, Long>();
        // Each result row is an Object[] of institutionId, collectionId, vcId and the count, with
        // one row per distinct triple.
        Query query = DBUtil.getCurrentSession().createQuery("select ai.institutionId as institutionId, ai.collectionId as collectionId, ai.vcId as vcId, count(*) from AncillaryIndex ai where ai.status < :status group by ai.institutionId, ai.collectionId, ai.vcId");
        query.setParameter("status", 10);
        List<?> countList = query.list();
        for (Object o : countList) {
            Object[] list = (Object[])o;
            // The key joins the first three columns with "~", so a row {"inst", 5, "vc1", 3} maps
            // "inst~5~vc1" to 3; a null column is concatenated as the text "null".
            String key = "";
            for (int i = 0; i < list.length; i++) {
                o = list[i];
                if (i == 0) {
                    key += o; //institutionId
                } else if (i < 3) {
                    key += ("~" + o);
                } else if (i == 3 && o != null && o instanceof Long) {
                    logger.info("Adding unidex entry key = " + key + " count = " + o);
                    map.put(key, (Long) o);
                }
            }
        }
        return map;
    }

    @Override
    public Map<String, Long> unarchivedCountMap() {
        Map<String, Long> map = new HashMap<String, Long>();
        Query query = DBUtil.getCurrentSession().createQuery("select ai.institutionId as institutionId, ai.collectionId as collectionId, ai.vcId as vcId, count(*) from AncillaryIndex ai where ai.status < :status group by ai.institutionId, ai.collectionId, ai.vcId");
        // Groups the same way as unindexedCountMap but with threshold 6, so every row counted here
        // is also counted there, while rows with status 6 to 9 are counted only there.
        query.setParameter("status", 6);
        List<?> countList = query.list();
        for (Object o : countList) {
            Object[] list = (Object[])o;
            String key = "";
            for (int i = 0; i < list.length; i++) {
                o = list[i];
                if (i == 0) {
                    key += o; //institutionId
                } else if (i < 3) {
                    key += ("~" + o);
                } else if (i == 3 && o != null && o instanceof Long) {
                    logger.info("Adding unidex entry key = " + key + " count = " + o);
                    map.put(key, (Long) o);
                }
            }
        }
        return map;
    }

    @Override
    public long numberOfIndexedEntries(String institutionId, long collectionId, String vcId) {
        // count(*) without grouping yields exactly one row, so uniqueResult gives a Long that is
        // unboxed to the long return, and it is 0 when nothing matches.
        Query query = DBUtil.getCurrentSession().createQuery("select count(*) from AncillaryIndex ai where ai.institutionId = :institutionId and ai.collectionId = :collectionId and ai.vcId = :vcId and ai.status >= :status");
        query.setParameter("institutionId", institutionId);
        query.setParameter("collectionId", collectionId);
        query.setParameter("vcId", vcId);
        query.setParameter("status", 10);
        return (Long) query.uniqueResult();
    }

    @Override
    public long numberOfUnindexedEntries(String institutionId, long collectionId, String vcId) {
        Query query = DBUtil.getCurrentSession().createQuery("select count(*) from AncillaryIndex ai where ai.institutionId = :institutionId and ai.collectionId = :collectionId and ai.vcId = :vcId and ai.status < :status");
        query.setParameter("institutionId", institutionId);
        query.setParameter("collectionId", collectionId);
        query.setParameter("vcId", vcId);
        query.setParameter("status", 10);    
        return (Long) query.uniqueResult();
    }

    /**
     * Adds the restrictions to the given Criteria and returns that same object; with mediaId 0 and
     * entityId 42, for example, it adds "mediaId is null" and "entityId = 42", so zero or a
     * negative value selects rows where the column is empty, not rows holding 0.
     */
    protected Criteria mediaCriteria(Criteria cr, String institutionId, long collectionId, long uniqueCollectionId, long mediaId, long entityId) {
        cr.add(Restrictions.eq("institutionId", institutionId));
        cr.add(Restrictions.eq("collectionId", collectionId));
        cr.add(Restrictions.eq("uniqueCollectionId", uniqueCollectionId));
        if (mediaId > 0) {
            cr.add(Restrictions.eq("mediaId", mediaId));
        } else {
            cr.add(Restrictions.isNull("mediaId"));
        }
        if (entityId > 0) {
            cr.add(Restrictions.eq("entityId", entityId));
        } else {
            cr.add(Restrictions.isNull("entityId"));
        }
        return cr;
    }
}
