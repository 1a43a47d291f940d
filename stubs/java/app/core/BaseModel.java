// Stand-in for the base of the small state models (app.core name): it holds nothing of its own.
package app.core;

public class BaseModel {
}
