/*
 * Implements the generic record operations with Hibernate for one entity class, each call using
 * the session that DBUtil.getCurrentSession returns. Reads go through session get or Criteria
 * queries, and writes go through saveOrUpdate and delete. None of the methods here commits.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.publisher.common.util.db.DBUtil;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Example;

/**
 * Entities of one class in the database, through the current session of DBUtil; callers open and
 * close its transaction with beginTransaction and commitTransaction.
 */
public abstract class HibernateDAO<T, ID extends Serializable> implements GenericDAO<T, ID>
{
    protected Class<T> persistentClass;

    public HibernateDAO(Class<T> persistentClass)
    {
        this.persistentClass = persistentClass;
    }

    public void beginTransaction()
    {
        DBUtil.beginTransaction();
    }

    public void commitTransaction()
    {
        DBUtil.commitTransaction();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T findByPrimaryKey(ID id)
    {
        // Session get returns null when no row has this key.
        return (T) DBUtil.getCurrentSession().get(persistentClass, id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> findAll(int startIndex, int fetchSize)
    {
        Criteria crit = DBUtil.getCurrentSession().createCriteria(persistentClass);
        crit.setFirstResult(startIndex);
        // A fetchSize of zero or less leaves the row count unbounded, so findAll(0, 0) returns
        // every row.
        if (fetchSize > 0)
        {
            crit.setMaxResults(fetchSize);
        }
        return crit.list();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> findByExample(T exampleInstance, String[] excludeProperty)
    {
        // Hibernate's Example ignores null properties by default, and each named property is
        // dropped as well; a null array drops none.
        Example example = Example.create(exampleInstance);
        if (excludeProperty != null)
        {
            for (String property : excludeProperty)
            {
                example.excludeProperty(property);
            }
        }
        return DBUtil.getCurrentSession().createCriteria(persistentClass).add(example).list();
    }

    @Override
    public T save(T entity)
    {
        // saveOrUpdate inserts a new entity or updates a detached one, and the same instance is
        // returned.
        DBUtil.getCurrentSession().saveOrUpdate(entity);
        return entity;
    }

    @Override
    public void delete(T entity)
    {
        DBUtil.getCurrentSession().delete(entity);
    }
}
