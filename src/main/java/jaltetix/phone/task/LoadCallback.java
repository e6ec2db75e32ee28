/*
 * A callback with one method that takes no arguments and returns nothing.
 */
package jaltetix.phone.task;

public interface LoadCallback {
	void onLoaded();
}
