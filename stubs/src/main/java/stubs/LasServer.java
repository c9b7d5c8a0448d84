/*
 * Runs a JDK HTTP server on localhost whose publisher handler is synchronized, so the plain
 * HashMaps of templates, records and pending records change under one request at a time. Sessions
 * are random UUIDs that are only ever added, so they never expire, and they last only as long as
 * the process. JSON that fails to parse gets 400 with the parser's message, while unknown
 * properties are ignored. Any matched call with no answer gets 204 and an empty body, and an
 * unmatched method and path gets 404.
 */
package stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.CommitRequest;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * Plain stand-in for the las server that the publisher logs in to: a login page at
 * /las/login.htm that accepts the one user and password given at start and hands out a session
 * cookie; and, for a logged-in client only, the publisher media endpoints under
 * /las/publisher/media/ that keep collection templates and media records (JSON) per collection:
 * POST template, DELETE template/{collection id}; POST record, POST records (a list), DELETE
 * record/{media id} or records/{media id,media id,..}; PUT record (a commit request) makes the
 * records sent so far count; GET collection/records/{collection id} gives the count of committed
 * records (no content when nothing is kept for the collection), DELETE deletes them.
 */
public class LasServer
{
    protected final HttpServer server;
    protected final String user;
    protected final String password;
    protected final Set<String> sessions = ConcurrentHashMap.newKeySet();
    protected final ObjectMapper json = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    protected final Map<String, MediaCollection> templates = new HashMap<String, MediaCollection>();
    // collection id -> media id -> record, committed and not yet committed
    protected final Map<String, Map<String, PublisherMedia>> records = new HashMap<String, Map<String, PublisherMedia>>();
    protected final Map<String, Map<String, PublisherMedia>> pending = new HashMap<String, Map<String, PublisherMedia>>();

    public LasServer(int port, String user, String password) throws IOException
    {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/las/login.htm", this::login);
        server.createContext("/las/publisher/media/", this::publisher);
    }

    public LasServer start()
    {
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    protected void login(HttpExchange ex) throws IOException
    {
        Map<String, String> form = parseForm(IOUtils.toString(ex.getRequestBody(), "UTF-8"));
        if (user.equals(form.get("username")) && password.equals(form.get("password")))
        {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            send(ex, 200, "text/plain", "logged in");
        }
        else
        {
            send(ex, 401, "text/plain", "refused");
        }
    }

    protected synchronized void publisher(HttpExchange ex) throws IOException
    {
        if (!isLoggedIn(ex))
        {
            send(ex, 401, "text/plain", "log in first");
            return;
        }
        String call = ex.getRequestURI().getPath().substring("/las/publisher/media/".length());
        String id = null;
        for (String resource : new String[] { "template/", "record/", "records/", "collection/records/" })
        {
            if (call.startsWith(resource))
            {
                id = call.substring(resource.length());
                call = resource + "{id}";
            }
        }
        byte[] body = read(ex.getRequestBody());
        Object answer = null;
        try
        {
            switch (ex.getRequestMethod() + " " + call)
            {
            case "POST template":
                MediaCollection mc = json.readValue(body, MediaCollection.class);
                templates.put(mc.getId(), mc);
                answer = mc;
                break;
            case "DELETE template/{id}":
                templates.remove(id);
                break;
            case "POST record":
                answer = keep(json.readValue(body, PublisherMedia.class));
                break;
            case "POST records":
                PublisherMediaList list = json.readValue(body, PublisherMediaList.class);
                for (PublisherMedia pm : list.getPublisherMedia())
                {
                    keep(pm);
                }
                answer = list;
                break;
            case "PUT record":
                if (json.readValue(body, CommitRequest.class).isCommit())
                {
                    for (Map.Entry<String, Map<String, PublisherMedia>> e : pending.entrySet())
                    {
                        kept(records, e.getKey()).putAll(e.getValue());
                    }
                    pending.clear();
                }
                break;
            case "DELETE record/{id}":
            case "DELETE records/{id}":
                for (String mediaId : id.split(","))
                {
                    records.values().forEach(kept -> kept.remove(mediaId));
                    pending.values().forEach(kept -> kept.remove(mediaId));
                }
                break;
            case "GET collection/records/{id}":
                if (templates.containsKey(id) || records.containsKey(id) || pending.containsKey(id))
                {
                    answer = records.containsKey(id) ? records.get(id).size() : 0;
                }
                break;
            case "DELETE collection/records/{id}":
                records.remove(id);
                pending.remove(id);
                break;
            default:
                send(ex, 404, "text/plain", "no such call");
                return;
            }
        }
        catch (JsonProcessingException e)
        {
            send(ex, 400, "text/plain", e.getMessage());
            return;
        }
        if (answer == null)
        {
            send(ex, 204, "application/json", "");
        }
        else
        {
            send(ex, 200, "application/json", json.writeValueAsString(answer));
        }
    }

    protected PublisherMedia keep(PublisherMedia pm)
    {
        kept(pending, pm.getCollectionId()).put(pm.id(), pm);
        return pm;
    }

    protected static Map<String, PublisherMedia> kept(Map<String, Map<String, PublisherMedia>> byCollection, String collectionId)
    {
        return byCollection.computeIfAbsent(collectionId, k -> new HashMap<String, PublisherMedia>());
    }

    /**
     * True when the request carries a session cookie this server handed out.
     */
    protected boolean isLoggedIn(HttpExchange ex)
    {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null)
        {
            for (String header : cookies)
            {
                for (String cookie : header.split(";"))
                {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.contains(kv[1]))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected static Map<String, String> parseForm(String body) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&"))
        {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
            {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    protected static void send(HttpExchange ex, int status, String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }

    protected static byte[] read(InputStream in) throws IOException
    {
        return IOUtils.toByteArray(in);
    }
}
