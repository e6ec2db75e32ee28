/*
 * Holds one branch library (keep site) as it is stored in the KeepSiteInfo table and passed
 * between the tasks and the DAO. Coordinates and stroke count are strings, so callers parse the
 * coordinates before handing them to DistanceCalculator.distanceTo. KeepSiteDao neither writes nor
 * reads distance and sectionTitle. Those two values live only in memory and are lost when a branch
 * is reloaded from the table.
 */
package jaltetix.phone.branch;

public class KeepSiteBranch {
	private String name;
	private String district;  //縣市分館
	/**
	 * KeepSiteDao stores this in an integer column and sorts the stroke listing on it before name.
	 */
	private String strokeCount; //筆畫數
    private String keepsiteId;
    private String longitude;
    private String latitude;
    private String address;
    private String tel;
    private String period;
    /**
     * Set from outside after loading; it is not restored by KeepSiteDao.cursorToBranch.
     */
    private double distance;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDistrict() {
		return district;
	}
	public void setDistrict(String district) {
		this.district = district;
	}
	public String getStrokeCount() {
		return strokeCount;
	}
	public void setStrokeCount(String strokeCount) {
		this.strokeCount = strokeCount;
	}	
	public String getKeepsiteId() {
		return keepsiteId;
	}
	public void setKeepsiteId(String keepsiteId) {
		this.keepsiteId = keepsiteId;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getPeriod() {
		return period;
	}	
	public void setPeriod(String period) {
		this.period = period;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public double getDistance() {
		return distance;
	}
	/**
	 * Not persisted, so it is set from outside after loading.
	 */
	private String sectionTitle;
	public void setSectionTitle(String sectionTitle) {
		this.sectionTitle=sectionTitle;
	}
	public String getSectionTitle() {
		return this.sectionTitle;
	}
	
	
}
