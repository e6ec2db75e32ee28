/*
 * Receives the outcome message of a list page load and changes to the progress indicator.
 */
package jaltetix.phone.targettype.busstop;

public interface PageCallback {
	public void showMessage(String message, boolean isError);
	public void setProgressVisible(boolean visible);
}
