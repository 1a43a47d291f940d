package com.normerio;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;

/**
 * A page fetched over HTTP, optionally with a referer. renderUntilClass and renderWithScript stand
 * in for a JavaScript renderer: they return the page as the server sends it, without running
 * scripts, so the waited-for element must be in the served HTML.
 */
public class HtmlSource {
    private final String url;
    private final String referer;
    private String html;

    public HtmlSource(String url) {
        this(url, null);
    }

    public HtmlSource(String url, String referer) {
        this.url = url;
        this.referer = referer;
    }

    public String getHtml() throws IOException {
        if (html == null) {
            org.jsoup.Connection connection = Jsoup.connect(url).ignoreContentType(true).timeout(20000);
            if (referer != null) connection.referrer(referer);
            html = connection.execute().body();
        }
        return html;
    }

    public Document getDocument() throws IOException {
        return Jsoup.parse(getHtml(), url);
    }

    public Document renderUntilClass(String cssClass) throws IOException {
        return getDocument();
    }

    public Document renderWithScript(String waitClass, String unused, String javascript) throws IOException {
        return getDocument();
    }
}
