/*
 * Builds one Hibernate session factory from annotation-based configuration when the class loads,
 * and offers static helpers over it. Callers get the factory's current session, begin a
 * transaction with beginTransaction, then end it with commitTransaction or rollback, which both
 * look up the same current session again. A failed build is logged and leaves the factory null.
 */
package com.selmevia.publisher.common.util.db;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.springframework.beans.factory.BeanCreationException;

/**
 * Gives access to the shared Hibernate session factory, the current session and its transaction.
 */
public class DBUtil
{
    /** The logger to be used */
    protected static final Log logger = LogFactory.getLog(DBUtil.class);

    /**
     * Handed out by getLock so callers can synchronize on one shared object.
     */
    protected static Object lock = new Object();

    private static Configuration configuration;
    private static SessionFactory sessionFactory;
    private static boolean jtaUsed = false;

    /**************************************************************************************************************
     * Static Initializations
     **************************************************************************************************************/
    static
    {
        if (sessionFactory == null)
        {
            try
            {
                // configure() with no argument reads Hibernate's default configuration resource
                // from the classpath.
                sessionFactory = new AnnotationConfiguration().configure().buildSessionFactory();
            }
            catch (ExceptionInInitializerError e)
            {
                // A BeanCreationException cause gets its bean name and resource logged; any other
                // cause is logged with the error.
                Throwable nestedEx = e.getException();
                if (nestedEx instanceof BeanCreationException)
                {
                    BeanCreationException bce = (BeanCreationException) nestedEx;
                    logger.error("Bean name: " + bce.getBeanName());
                    logger.error("Resource Description: " + bce.getResourceDescription());
                    logger.error("Message: " + bce.getMessage());
                }
                else
                {
                    logger.error("Could not Build SessionFactory from the configuration. ", e);
                }
            }
            catch (Throwable ex)
            {
                logger.error("Could not Build SessionFactory from the configuration. ", ex);
            }
        }
    }

    public static Session getCurrentSession()
    {
        return getSessionFactory().getCurrentSession();
    }

    /**
     * Returns the session whose transaction has just begun, so the caller can work in it before
     * committing.
     */
    public static Session beginTransaction()
    {
        Session session = getCurrentSession();
        session.beginTransaction();
        return session;
    }

    public static void commitTransaction()
    {
        // Acts on the transaction of whatever session is current now, so it expects
        // beginTransaction to have run in the same current-session context.
        getCurrentSession().getTransaction().commit();
    }

    public static void rollback()
    {
        // Uses the same current-session lookup as commitTransaction, so it undoes the transaction
        // begun by beginTransaction in that context.
        getCurrentSession().getTransaction().rollback();
    }

    protected static SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }

    public static boolean isJtaUsed()
    {
        return jtaUsed;
    }

    public static Object getLock()
    {
        return lock;
    }
}
