package stubs;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;

/**
 * Starts the real Solr 3.6 in this JVM (Jetty) with the project's schema and solrconfig, copied
 * from the class path into a fresh home whose index starts empty.
 */
public class SolrRunner
{
    public static JettySolrRunner start(int port) throws Exception
    {
        File home = Files.createTempDirectory("solr-home").toFile();
        File conf = new File(home, "conf");
        conf.mkdirs();
        for (String name : new String[] { "schema.xml", "solrconfig.xml" })
        {
            try (InputStream in = SolrRunner.class.getResourceAsStream("/solr/conf/" + name))
            {
                Files.copy(in, new File(conf, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.setProperty("solr.solr.home", home.getAbsolutePath());
        System.setProperty("solr.data.dir", new File(home, "data").getAbsolutePath());
        JettySolrRunner solr = new JettySolrRunner("/solr", port);
        solr.start();
        return solr;
    }
}
