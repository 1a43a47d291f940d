// Stand-in for a loaded media item of an ad (app.core name).
package app.core;

public class MediaItem {
}
