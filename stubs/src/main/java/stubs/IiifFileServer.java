package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;

/**
 * Serves a folder of IIIF sources (change-discovery streams, collections, manifests, schemas) over
 * HTTP, as the IIIF servers the importers read from. A file's path under the folder is its path on
 * the server; a file "NAME.headers" beside it holds extra response headers, one "Name: value" a
 * line, sent with their names as written (e.g. RateLimit-Limit).
 */
public class IiifFileServer
{
    protected final Server server = new Server();
    protected final File folder;

    public IiifFileServer(int port, File folder) throws IOException
    {
        this.folder = folder.getCanonicalFile();
        SocketConnector connector = new SocketConnector();
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new AbstractHandler()
        {
            public void handle(String target, HttpServletRequest req, HttpServletResponse res, int dispatch)
                    throws IOException
            {
                ((Request) req).setHandled(true);
                serve(target, res);
            }
        });
    }

    public IiifFileServer start() throws Exception
    {
        server.start();
        return this;
    }

    public void stop() throws Exception
    {
        server.stop();
    }

    public int getPort()
    {
        return server.getConnectors()[0].getLocalPort();
    }

    protected void serve(String target, HttpServletResponse res) throws IOException
    {
        File f = new File(folder, target).getCanonicalFile();
        if (!f.isFile() || !f.toPath().startsWith(folder.toPath()))
        {
            res.sendError(404);
            return;
        }
        File headers = new File(f.getPath() + ".headers");
        if (headers.isFile())
        {
            for (String line : Files.readAllLines(headers.toPath(), StandardCharsets.UTF_8))
            {
                String[] kv = line.split(":", 2);
                if (kv.length == 2)
                {
                    res.addHeader(kv[0].trim(), kv[1].trim());
                }
            }
        }
        res.setContentType(f.getName().endsWith(".xml") ? "application/xml" : "application/json");
        Files.copy(f.toPath(), res.getOutputStream());
    }
}
