// Stand-in for Kotlin's default-constructor marker (app.core name): a type that is only ever passed as null.
package app.core;

public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
