package jaltetix.phone.session;

import com.crashlytics.android.Crashlytics;

public class UserSession {

	private static UserSession instance;
	private String userId;
	private String password;
	private String serverUrl;
	private String token;
	private String libraryName;
	private String branchCode;
	private String lang;
	private String cardNumber;
	private String barcode;	
	private String email;
	
	private int fontSize;

	public static UserSession getInstance() {
		if (instance == null) {
			instance = new UserSession();
		}
		return instance;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
		Crashlytics.setUserIdentifier(userId);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public void setBranchCode(String branchCode) {
		this.branchCode = branchCode;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
	
	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void clearSession() {
		instance = null;
		userId = null;
		password = null;
		serverUrl = null;
		libraryName = null;
		branchCode = null;
		lang = null;
		token = null;
		cardNumber = null;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	
	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public void setEmail(String email) {
		this.email = email;
		
	}
}
