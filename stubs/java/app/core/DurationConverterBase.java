// Stand-in for the base part of a Kotlin-style number facade (app.core name): the class DurationConverter extends,
// since Kotlin's own part is not public; it holds nothing.
package app.core;

public class DurationConverterBase {
}
