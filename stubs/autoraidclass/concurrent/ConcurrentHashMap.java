/* Stand-in for the controller library's map: java.util.concurrent's does the work. */
package autoraidclass.concurrent;

public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap {
}
