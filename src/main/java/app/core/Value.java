package app.core;

import javax.annotation.concurrent.Immutable;

@Immutable
public abstract class Value {

  // Package-private so that only classes in this package can extend it.
  Value() {}

  public static Value of(String stringValue) {
    return StringValue.fromString(stringValue);
  }

  @Immutable
  abstract static class StringValue extends Value {

    abstract String getValue();

    static Value fromString(String value) {
      return new StringValueImpl(Checks.checkNotNull(value, "stringValue"));
    }
  }
}
