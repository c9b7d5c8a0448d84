/*
 * Binds the generic Hibernate DAO to IiifTaskLog by passing its class to the superclass
 * constructor, adding nothing else.
 */
package com.selmevia.publisher.distribution.dao;

import com.selmevia.publisher.common.dao.HibernateDAO;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

/**
 * IIIF task logs through Hibernate.
 */
public class HibernateIiifTaskLogDAO extends HibernateDAO<IiifTaskLog, Long> implements IiifTaskLogDAO
{
    public HibernateIiifTaskLogDAO()
    {
        super(IiifTaskLog.class);
    }
}
