package com.normerio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Seed written by the lead so that AdsManager compiles; the APPHELPER helper owns and replaces this file.
public class AppHelper {

    public static String serverBase = System.getProperty("animeworld.server", "http://127.0.0.1:8765/");
    public static String adConfigUrlFormat = serverBase + "ads?package=%s&version=%s";

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String fetchUrl(String url, int timeout) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }
}
