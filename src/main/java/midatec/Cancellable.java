/*
 * Lets a screen or task be cancelled through one no-argument call.
 */
package midatec;

public interface Cancellable {
    void cancel();
}
