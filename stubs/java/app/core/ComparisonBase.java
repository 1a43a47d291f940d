// Stand-in for the base part of a Kotlin-style comparison facade (app.core name): it holds nothing.
package app.core;

public class ComparisonBase {
}
