/*
 * Declares an empty class with no fields or methods.
 */
package stuff.Notifications;

public class RegIdManager {
}
