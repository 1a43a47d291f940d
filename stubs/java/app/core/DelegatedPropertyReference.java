// Stand-in for Kotlin's reference to a delegated property (app.core name): the owner, name and signature.
package app.core;

public class DelegatedPropertyReference implements KProperty {
    private final Object owner;
    private final String name;
    private final String signature;

    public DelegatedPropertyReference(Object owner, String name, String signature) {
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }
}
