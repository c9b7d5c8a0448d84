package stubs;

import java.io.File;

/**
 * Starts the local servers the program talks to: the real Solr (port solr.port, default 8983),
 * the las stand-in (port las.port, default 8180) that accepts the user and password given as
 * arguments, and the IIIF files of the folder iiif.dir (default the current one) over HTTP (port
 * iiif.port, default 8280). Runs until stopped.
 */
public class LocalServers
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: LocalServers <las user> <las password>");
            System.exit(2);
        }
        int solrPort = Integer.getInteger("solr.port", 8983);
        int lasPort = Integer.getInteger("las.port", 8180);
        SolrRunner.start(solrPort);
        int iiifPort = Integer.getInteger("iiif.port", 8280);
        new LasServer(lasPort, args[0], args[1]).start();
        new IiifFileServer(iiifPort, new File(System.getProperty("iiif.dir", "."))).start();
        System.out.println("Solr at http://localhost:" + solrPort + "/solr, las stand-in at http://localhost:" + lasPort
                + "/las/login.htm, IIIF files at http://localhost:" + iiifPort + "/");
        Thread.currentThread().join();
    }
}
