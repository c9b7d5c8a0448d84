package com.selmevia.publisher.common.dao;

import java.io.Serializable;
import java.util.List;

/**
 * Lookups and writes of one kind of record, keyed by ID.
 */
public interface GenericDAO<T, ID extends Serializable>
{
    T findByPrimaryKey(ID id);

    List<T> findAll(int startIndex, int fetchSize);

    List<T> findByExample(T exampleInstance, String[] excludeProperty);

    T save(T entity);

    void delete(T entity);
}
