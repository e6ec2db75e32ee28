/*
 * Holds one article's fields: identifiers, display text, the target to open and, for map items,
 * coordinates. The full constructor sets every field except image and openWithBrowser, which only
 * their setters change; the no-argument constructor leaves strings null, coordinates 0.0 and
 * openWithBrowser false. Only some fields have setters, so the rest keep what a constructor gave
 * them.
 */
package jaltetix.phone.utils;

/**
 * One article of an LP list, with its target and, for a map item, its position.
 */
public class BookItem {
    private String contentId;
    private String catCode;
    private String title;
    private String subtitle;
    private String targetType;
    /**
     * Latitude and longitude have no setters; they are 0.0 unless the full constructor sets them.
     */
    private double latitude;
    private double longitude;
    private String targetId;
    private String updateMode;
    private String targetUrl;
    private String targetPath;
    private String targetFeed;
    private String lpCategory;
    /**
     * Not a constructor argument; setImage is its only writer.
     */
    private String image;
    /**
     * False unless setOpenWithBrowser is called, as no constructor sets it.
     */
    private boolean openWithBrowser;

    public BookItem() {
    }

    /**
     * Arguments are stored as given, without null or range checks; latitude comes before
     * longitude, so two swapped doubles still compile.
     */
    public BookItem(String contentId, String catCode, String title, String subtitle, String targetType,
                    double latitude, double longitude, String targetId, String updateMode, String targetUrl,
                    String targetPath, String targetFeed, String lpCategory) {
        this.contentId = contentId;
        this.catCode = catCode;
        this.title = title;
        this.subtitle = subtitle;
        this.targetType = targetType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.targetId = targetId;
        this.updateMode = updateMode;
        this.targetUrl = targetUrl;
        this.targetPath = targetPath;
        this.targetFeed = targetFeed;
        this.lpCategory = lpCategory;
    }

    public String getCatCode() {
        return catCode;
    }

    public void setCatCode(String catCode) {
        this.catCode = catCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getUpdateMode() {
        return updateMode;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public String getTargetFeed() {
        return targetFeed;
    }

    public String getLpCategory() {
        return lpCategory;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isOpenWithBrowser() {
        return openWithBrowser;
    }

    public void setOpenWithBrowser(boolean openWithBrowser) {
        this.openWithBrowser = openWithBrowser;
    }
}
