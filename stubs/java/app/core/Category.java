// Stand-in for the category of a generated config class (app.core name).
package app.core;

public abstract class Category {
}
