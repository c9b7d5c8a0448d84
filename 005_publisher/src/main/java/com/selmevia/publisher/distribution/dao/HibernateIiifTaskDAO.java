/*
 * Implements the IIIF task DAO on the generic Hibernate DAO, adding one filtered, paged and sorted
 * task query built as a Hibernate Criteria on IiifTask.
 */
package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.HibernateDAO;
import com.selmevia.publisher.common.util.db.DBUtil;
import com.selmevia.publisher.distribution.task.IiifTask;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * IIIF tasks through Hibernate.
 */
public class HibernateIiifTaskDAO extends HibernateDAO<IiifTask, Long> implements IiifTaskDAO
{
    public HibernateIiifTaskDAO()
    {
        super(IiifTask.class);
    }

    /**
     * Tasks matching every filter given (null filters are left out; onlyActive keeps status
     * "active"), a page of them when first or max is given, sorted by sortProperty (default "id").
     */
    @SuppressWarnings("unchecked")
    public List<IiifTask> getScheduledTaskList(Integer firstResult, Integer maxResult, Long taskId, String taskName,
            String uri, boolean isOnlyActive, String sortProperty, boolean isAscendingOrder)
    {
        Criteria crit = DBUtil.getCurrentSession().createCriteria(persistentClass);
        if (firstResult != null)
        {
            // firstResult is a zero-based row offset, so first 20 with max 10 returns the 21st to
            // 30th matching tasks.
            crit.setFirstResult(firstResult.intValue());
        }
        if (maxResult != null)
        {
            crit.setMaxResults(maxResult.intValue());
        }
        if (taskId != null)
        {
            // Criteria joins each added restriction to the others with AND, so several filters
            // narrow together.
            crit.add(Restrictions.eq("id", taskId));
        }
        if (taskName != null)
        {
            crit.add(Restrictions.eq("name", taskName));
        }
        if (uri != null)
        {
            crit.add(Restrictions.eq("uri", uri));
        }
        if (isOnlyActive)
        {
            crit.add(Restrictions.eq("status", "active"));
        }
        // A null sortProperty falls back to "id"; any name given must be an IiifTask property for
        // Hibernate to sort on it.
        String sort = sortProperty != null ? sortProperty : "id";
        return crit.addOrder(isAscendingOrder ? Order.asc(sort) : Order.desc(sort)).list();
    }
}
