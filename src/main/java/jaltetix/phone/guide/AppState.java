package jaltetix.phone.guide;

/**
 * The NavigationBar settings of the menu XML, as AppConfig.initialize stores them: barColor holds
 * backgroundcolor, barColorEnd backgroundcolorend, barImage backgroundimage and gridColumns
 * columnsPerRow; displayGridHome and useFirstLevelMenu hold the attributes of the same names.
 */
public class AppState {
    private static final AppState instance = new AppState();

    private String barColor;
    private String barColorEnd;
    private String barImage;
    private Boolean displayGridHome = true;
    private boolean useFirstLevelMenu = true;
    private int gridColumns = 3;

    public static AppState getInstance() {
        return instance;
    }

    public String getBarColor() {
        return barColor;
    }

    public void setBarColor(String barColor) {
        this.barColor = barColor;
    }

    public String getBarColorEnd() {
        return barColorEnd;
    }

    public void setBarColorEnd(String barColorEnd) {
        this.barColorEnd = barColorEnd;
    }

    public String getBarImage() {
        return barImage;
    }

    public void setBarImage(String barImage) {
        this.barImage = barImage;
    }

    public Boolean getDisplayGridHome() {
        return displayGridHome;
    }

    public void setDisplayGridHome(boolean displayGridHome) {
        this.displayGridHome = displayGridHome;
    }

    public void setUseFirstLevelMenu(boolean useFirstLevelMenu) {
        this.useFirstLevelMenu = useFirstLevelMenu;
    }

    public int getGridColumns() {
        return gridColumns;
    }

    public void setGridColumns(int gridColumns) {
        this.gridColumns = gridColumns;
    }
}
