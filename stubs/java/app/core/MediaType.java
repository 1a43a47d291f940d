// Stand-in for the kind of an ad's media (app.core name).
package app.core;

public enum MediaType {
    IMAGE,
    VIDEO
}
