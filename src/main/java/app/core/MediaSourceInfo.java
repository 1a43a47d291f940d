/*
 * Serializable, Gson-mapped description of one media source. It holds a name, a link and a
 * referer, playback flags, a list of media links with a selected index, a subtitle URL with its
 * text type, a MIME type and a retry counter. Gson reads each field from its full key or from a
 * one-letter alternate, and writes it under the full key; when a key is absent, the field keeps
 * its initializer, such as text/vtt or video/x-unknown.
 */
package app.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaSourceInfo implements Serializable {
    @SerializedName(value = "Name", alternate = {"a"})
    public String Name = "";
    @SerializedName(value = "Link", alternate = {"b"})
    public String Link = "";
    @SerializedName(value = "Referer", alternate = {"c"})
    public String Referer = "";
    @SerializedName(value = "isQualitySupport", alternate = {"d"})
    public boolean isQualitySupport = false;
    @SerializedName(value = "useWebPlayer", alternate = {"e"})
    public boolean useWebPlayer = false;
    @SerializedName(value = "arrMediaLink", alternate = {"f"})
    public List<String> arrMediaLink = new ArrayList<>();
    @SerializedName(value = "sourceIndex", alternate = {"g"})
    public int sourceIndex = 0;
    @SerializedName(value = "SubtitleUrl", alternate = {"h"})
    public String SubtitleUrl = "";
    @SerializedName(value = "TextType", alternate = {"i"})
    public String TextType = "text/vtt";
    @SerializedName(value = "MimeType", alternate = {"j"})
    public String MimeType = "video/x-unknown";
    @SerializedName(value = "retry", alternate = {"z"})
    public int retry = 0;
}
