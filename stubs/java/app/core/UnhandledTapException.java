// Stand-in for Kotlin's "no when branch matched" error (app.core name): a value that no branch handles.
package app.core;

public class UnhandledTapException extends RuntimeException {
}
