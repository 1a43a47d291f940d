// Stand-in for the generated implementation of a string Value (app.core name): holds the string.
package app.core;

final class StringValueImpl extends Value.StringValue {
    private final String value;

    StringValueImpl(String value) {
        this.value = value;
    }

    @Override
    String getValue() {
        return value;
    }
}
