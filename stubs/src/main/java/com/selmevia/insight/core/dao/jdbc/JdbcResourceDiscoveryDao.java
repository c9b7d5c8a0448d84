package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.ManifestIdMap;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * Stand-in for the insight platform's JdbcResourceDiscoveryDao: keeps the manifest id maps of
 * IIIF imports and the imported collections in a database over JDBC (by default the publisher's
 * H2 database), and holds the progress logs of the running import.
 */
public class JdbcResourceDiscoveryDao
{
    public static final String DEFAULT_URL = "jdbc:h2:mem:publisher;DB_CLOSE_DELAY=-1";

    private static final String MAP_COLUMNS = "id, collection_id, uri, institution_id, status";

    private final JdbcTemplate jdbc;
    private Set<IiifTaskLog> progressLogs;

    public JdbcResourceDiscoveryDao()
    {
        this(DEFAULT_URL);
    }

    public JdbcResourceDiscoveryDao(String url)
    {
        this(new DriverManagerDataSource(url, "sa", ""));
    }

    public JdbcResourceDiscoveryDao(DataSource dataSource)
    {
        jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("CREATE TABLE IF NOT EXISTS manifest_id_map (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + " collection_id VARCHAR(1024), uri VARCHAR(2048), institution_id VARCHAR(255), status INT)");
        jdbc.execute("CREATE TABLE IF NOT EXISTS media_collection (id VARCHAR(1024) PRIMARY KEY, name VARCHAR(1024),"
                + " collection_type VARCHAR(64), standard_name VARCHAR(64), total_media_count INT,"
                + " last_processed TIMESTAMP)");
    }

    public ManifestIdMap getMappingByUri(String uri, String collectionId)
    {
        List<ManifestIdMap> maps = jdbc.query("SELECT " + MAP_COLUMNS
                + " FROM manifest_id_map WHERE uri = ? AND collection_id = ?", (ResultSet rs, int row) -> {
            ManifestIdMap m = new ManifestIdMap();
            m.setId(rs.getLong(1));
            m.setCollectionId(rs.getString(2));
            m.setUri(rs.getString(3));
            m.setInstitutionId(rs.getString(4));
            m.setStatus(rs.getInt(5));
            return m;
        }, uri, collectionId);
        return maps.isEmpty() ? null : maps.get(0);
    }

    /**
     * Inserts a new map, giving it its id, or updates a map that has one.
     */
    public void saveMapping(final ManifestIdMap m)
    {
        if (m.getId() != null)
        {
            jdbc.update("UPDATE manifest_id_map SET collection_id = ?, uri = ?, institution_id = ?, status = ?"
                    + " WHERE id = ?", m.getCollectionId(), m.getUri(), m.getInstitutionId(), m.getStatus(), m.getId());
            return;
        }
        GeneratedKeyHolder key = new GeneratedKeyHolder();
        jdbc.update(con -> {
            PreparedStatement ps = con.prepareStatement("INSERT INTO manifest_id_map (collection_id, uri,"
                    + " institution_id, status) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, m.getCollectionId());
            ps.setString(2, m.getUri());
            ps.setString(3, m.getInstitutionId());
            ps.setInt(4, m.getStatus());
            return ps;
        }, key);
        m.setId(key.getKey().longValue());
    }

    public void updateStatus(ManifestIdMap m)
    {
        jdbc.update("UPDATE manifest_id_map SET status = ? WHERE id = ?", m.getStatus(), m.getId());
    }

    public List<String> getActiveUris(String collectionId)
    {
        return getUris(collectionId, ManifestIdMap.Status.ACTIVE);
    }

    public List<String> getInactiveUris(String collectionId)
    {
        return getUris(collectionId, ManifestIdMap.Status.INACTIVE);
    }

    private List<String> getUris(String collectionId, ManifestIdMap.Status status)
    {
        return jdbc.queryForList("SELECT uri FROM manifest_id_map WHERE collection_id = ? AND status = ? ORDER BY id",
                String.class, collectionId, status.getCode());
    }

    /**
     * Stores the collection under its id, replacing what was stored under it.
     */
    public void updateOrSaveMediaCollection(MediaCollection mc) throws SQLException
    {
        if (mc == null || mc.getId() == null)
        {
            throw new InvalidParameterException("A collection with an id is needed");
        }
        ExtendedCollectionProperties props = mc.getExtendedCollectionProperties();
        try
        {
            jdbc.update("MERGE INTO media_collection (id, name, collection_type, standard_name, total_media_count,"
                    + " last_processed) KEY (id) VALUES (?, ?, ?, ?, ?, ?)", mc.getId(), mc.getCollectionName(),
                    mc.getCollectionType(), mc.getStandardName(), mc.getTotalMediaCount(),
                    props instanceof SharedExtendedCollectionProperties
                            ? ((SharedExtendedCollectionProperties) props).getLastProcessed() : null);
        }
        catch (DataAccessException e)
        {
            throw new SQLException(e);
        }
    }

    public Set<IiifTaskLog> getProgressLogs()
    {
        return progressLogs;
    }

    public void setProgressLogs(Set<IiifTaskLog> progressLogs)
    {
        this.progressLogs = progressLogs;
    }
}
