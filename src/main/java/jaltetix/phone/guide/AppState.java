package jaltetix.phone.guide;

/**
 * The NavigationBar settings of the menu XML, as AppConfig.initialize stores them: account holds
 * backgroundcolor, userName backgroundcolorend, notice backgroundimage, rememberMe
 * displayGridHome, autoLogin useFirstLevelMenu and gridColumns columnsPerRow.
 */
public class AppState {
    private static final AppState instance = new AppState();

    private String account;
    private String userName;
    private String notice;
    private Boolean rememberMe = true;
    private boolean autoLogin = true;
    private int gridColumns = 3;

    public static AppState getInstance() {
        return instance;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public Boolean getRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public int getGridColumns() {
        return gridColumns;
    }

    public void setGridColumns(int gridColumns) {
        this.gridColumns = gridColumns;
    }
}
