// Stand-in for the resources the ad player's pages share (app.core name).
package app.core;

public class PageResources {
}
