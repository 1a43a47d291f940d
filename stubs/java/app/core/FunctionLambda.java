// Stand-in for Kotlin's lambda base (app.core name): knows its number of arguments.
package app.core;

public abstract class FunctionLambda {
    private final int arity;

    public FunctionLambda(int arity) {
        this.arity = arity;
    }
}
