package jaltetix.phone.utils;

/**
 * A QR code request: the text, its type and the size in pixels. The card page draws the code
 * itself, so the request is only made, never run.
 */
public class QrCodeImageTask {
    private final String text;
    private final String type;
    private final int size;

    public QrCodeImageTask(String text, Object target, String type, Object callback, int size) {
        this.text = text;
        this.type = type;
        this.size = size;
    }
}
