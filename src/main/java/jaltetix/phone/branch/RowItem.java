/*
 * Holds one row parsed by RowXmlHandler: text fields from child elements, target URL and type from
 * the row's attributes, and action and parameter data from attributes of nested elements.
 */
package jaltetix.phone.branch;

public class RowItem {
    private  String tabName;
    private String title;
    private String divisionName;
    private String postDate;
    private String method;
    private String module;
    private String name;
    private String type;
    private String value;
    private String paramName;
	private String targetUrl;
	private String targetType;

	public RowItem() {
    	
    }

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDivisionName() {
		return divisionName;
	}

	public void setDivisionName(String divisionName) {
		this.divisionName = divisionName;
	}

	public String getPostDate() {
		return postDate;
	}

	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}

	/**
	 * Method, module, name and type come from an itemAction element's attributes; value and
	 * paramName come from a param element's value and name attributes.
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	/**
	 * Any of these stays null when the XML lacks the matching element or attribute.
	 */
	public void setTargetUrl(String targetUrl){
		this.targetUrl = targetUrl;
	}
	public String getTargetUrl(){
		return this.targetUrl;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}
	
}
