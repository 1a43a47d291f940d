// Stand-in for Kotlin's property reference (app.core name).
package app.core;

public interface KProperty {
}
