// Stand-in for the failure to load an ad's media (app.core name).
package app.core;

public class MediaError {
}
