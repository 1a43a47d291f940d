// Stand-in for the ad-removal patch marker that AdsManager calls where an ad would load or show: it does nothing.
package apk.tool.patcher;

public class hifi2007RemoveAdsjava {
    public static void Zero() {
    }
}
