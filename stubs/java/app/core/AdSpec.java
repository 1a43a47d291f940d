// Stand-in for one page of an ad (app.core name): its media id, image address and display time.
package app.core;

public class AdSpec {
    private final String mediaId;
    private final String imageUri;
    private final long displayTimeMs;
    private final boolean displayedIndefinitely;

    public AdSpec(String mediaId, String imageUri, long displayTimeMs, boolean displayedIndefinitely) {
        this.mediaId = mediaId;
        this.imageUri = imageUri;
        this.displayTimeMs = displayTimeMs;
        this.displayedIndefinitely = displayedIndefinitely;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getImageUri() {
        return imageUri;
    }

    public long getDisplayTimeMs() {
        return displayTimeMs;
    }

    public boolean isDisplayedIndefinitely() {
        return displayedIndefinitely;
    }
}
