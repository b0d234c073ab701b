/*
 * Declares an empty interface with no methods.
 */
package stuff.Notifications;

public interface PNSObserver {
}
