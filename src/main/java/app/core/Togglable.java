/*
 * Contract for something that can be enabled, disabled, toggled and report whether it is busy.
 */
package app.core;

public interface Togglable {
    boolean isBusy();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void toggle();
}
