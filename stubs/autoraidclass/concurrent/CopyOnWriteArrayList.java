/* Stand-in for the controller library's list: java.util.concurrent's does the work. */
package autoraidclass.concurrent;

public class CopyOnWriteArrayList extends java.util.concurrent.CopyOnWriteArrayList {
}
