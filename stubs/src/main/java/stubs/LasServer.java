package stubs;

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
 * cookie.
 */
public class LasServer
{
    protected final HttpServer server;
    protected final String user;
    protected final String password;
    protected final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public LasServer(int port, String user, String password) throws IOException
    {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/las/login.htm", this::login);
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
