/*
 * Holds the signed-in reader's credentials and profile values in one lazily created, process-wide
 * object that the task classes read and fill. getInstance creates the object on first use.
 * clearSession nulls most fields and drops the instance, so the next getInstance returns a fresh,
 * empty object. Barcode, readerId and noticeCount are not reset on the old object, but a fresh
 * instance starts with them null or zero.
 */
package jaltetix.phone.session;

import com.crashlytics.android.Crashlytics;

public class UserSession {

	private static UserSession instance;
	private String userId;
	private String password;
	private String readerName;
	private String alertMessage;
	private String email;
	private String phoneNumber;
	private String homeNumber;
	private String tokenId;
	private String barcode;	
	private String readerId;
	
	private int noticeCount;

	public static UserSession getInstance() {
		if (instance == null) {
			instance = new UserSession();
		}
		return instance;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Also tags Crashlytics crash reports with this id, so reports can be matched to the signed-in
	 * user.
	 */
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

	public String getReaderName() {
		return readerName;
	}

	public void setReaderName(String readerName) {
		this.readerName = readerName;
	}

	public String getAlertMessage() {
		return alertMessage;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setHomeNumber(String homeNumber) {
		this.homeNumber = homeNumber;
	}
	
	public int getNoticeCount() {
		return noticeCount;
	}

	public void setNoticeCount(int noticeCount) {
		this.noticeCount = noticeCount;
	}

	/**
	 * Callers still holding the old reference see the nulled fields, while getInstance afterwards
	 * returns a new object.
	 */
	public void clearSession() {
		instance = null;
		userId = null;
		password = null;
		readerName = null;
		email = null;
		phoneNumber = null;
		homeNumber = null;
		alertMessage = null;
		tokenId = null;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
	
	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public void setReaderId(String readerId) {
		this.readerId = readerId;
		
	}
}
