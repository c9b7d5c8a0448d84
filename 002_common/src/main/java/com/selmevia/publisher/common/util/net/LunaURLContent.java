package com.selmevia.publisher.common.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Fetches the text at a full-text URL, for the full-text search field. fullText gives the document
 * as served; bookText gives the words of a book's text, which comes as markup (XML or HTML pages):
 * tags dropped, entities decoded, white space folded. A failed fetch throws IOException.
 */
public class LunaURLContent
{
    protected static final int TIMEOUT_MILLISECONDS = 60000;

    protected static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    public String fullText(String url) throws IOException
    {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLISECONDS);
        conn.setReadTimeout(TIMEOUT_MILLISECONDS);
        InputStream in = conn.getInputStream();
        try
        {
            Matcher m = CHARSET.matcher(String.valueOf(conn.getContentType()));
            return IOUtils.toString(in, m.find() ? m.group(1) : "UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    public String bookText(String url) throws IOException
    {
        String text = fullText(url).replaceAll("<[^>]*>", " ");
        return StringEscapeUtils.unescapeHtml(text).replaceAll("\\s+", " ").trim();
    }
}
