// Stand-in for the empty category of a generated config class (app.core name): one shared instance.
package app.core;

public final class EmptyCategory extends Category {
    public static final EmptyCategory INSTANCE = new EmptyCategory();

    private EmptyCategory() {
    }
}
