// Stand-in for Kotlin's reflection entry points (app.core name): a class stands for itself, a property reference
// for itself.
package app.core;

public final class KotlinReflection {
    private KotlinReflection() {
    }

    public static Object classOf(Class<?> javaClass) {
        return javaClass;
    }

    public static KProperty property(DelegatedPropertyReference reference) {
        return reference;
    }
}
