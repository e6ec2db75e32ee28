/*
 * Parses a home-page XML response with SAX into plain maps and lists that callers read through
 * getters once parsing has finished. startElement resets the text buffer and records attribute
 * values for page-level elements, article targets, fields, search, paging and login. endElement
 * stores the trimmed text of child elements into the current article, the field-name list or the
 * current category map. Two flags, set and cleared by the Articles and FieldList tags, decide
 * whether shared names such as title or image count as article data. ColumnHomeHandler replaces
 * every callback and getter, so this state is used only when this class itself is the handler.
 */
package jaltetix.phone.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * jaltetix/phone/parser/HomeHandler.java
 */

public class HomeHandler extends DefaultHandler {

	// info of loginer
	private Map<String,String> loginInfo;
	/**
	 * Trimmed element text of UnitName and Title.
	 */
	private String unitName,title;
	/**
	 * Recreated on every start tag, so a parent's end tag sees text from its last child's start
	 * onward.
	 */
	private StringBuilder textBuffer;
	/**
	 * Scratch map reused by both the Article and Field branches of startElement.
	 */
	private Map<String,String> currentItem;
	/**
	 * Created at each Article start, filled by child end tags, appended to articles when the
	 * Article closes.
	 */
	private Map<String,Object> currentArticle;
	/**
	 * Category maps with keys CatCode, title and CatCount; null until a CatList element starts.
	 */
	private ArrayList<Map<String, String>> catItems;
	/**
	 * Created at each CatItem start and filled by the CatCode, CatName and CatCount end tags.
	 */
	private HashMap<String, String> currentCatItem;
	private String columnCount; // column数量
	
	/**
	 * Matched against SAX localName; several constants share a value, e.g. nameTag and
	 * fieldNameTag, and articleImageTag and imageTag.
	 */
	private final String 	unitNameTag = "UnitName",
			backgroundTag = "Background",
			titleTag = "Title",
			promotionTag = "Promotion",
			templateTag = "Template",
			fieldListTag = "FieldList",
			fieldTag = "Field",
			articlesTag = "Articles",
			articleTag = "Article",
			articleTitleTag = "title",   
			articleSubtitleTag = "subtitle",    
			articleImageTag = "image",  
			articleItemIdTag = "itemId", // for Article's child
			articleRightFooterTag = "rightFooter",   // for Article's child
			articleLeftFooterTag = "leftFooter", // for Article's child
			articleItemImageTag = "itemImage", // for Article's child 
			itemActionTag = "itemAction", // for Article's child
			
			catListTag = "CatList",
			catItemTag = "CatItem",
			catCodeTag = "CatCode",
			catNameTag = "CatName",
			catCountTag = "CatCount",
			
			searchTag = "Search",
			partiallyLoadInfoTag = "PartiallyLoadInfo",
			loginInfoTag = "LoginInfo",
			loggedInTag = "logined",
			displayTag = "display",
			nameTag = "name",
			tokenIdTag = "tokenId",
			// attribute name
			imageTag = "image",     
			colorTag = "color",     
			cellImageTag = "cellImage",
			cellColorTag = "cellColor",
			countTag = "count",         
			defaultTag = "default",
			fieldNameTag = "name",
			menuTypeTag = "menuType",
			targetTypeTag = "targetType", // for Article's attribute 
			targetIdTag = "targetId", // for Article's attribute 
			targetUrlTag = "targetUrl", // for Article's attribute 
			targetFeedTag = "targetFeed", // for Article's attribute 
			targetPathTag = "targetPath", // for Article's attribute 
			targetCategoryTag = "targetCategory", // for Article's attribute 
			getLPCategoryTag = "getLPCategory", // for Article's attribute
			updateModeTag = "updateMode", // for Article's attribute 
			typeTag = "type", // for Field's attribute 
			sortableTag = "sortable", // for Field's attribute 
			textColorTag ="textcolor", // for Field's attribute 
			prefixTag ="prefix", // for Field's attribute 
			enabledTag = "enabled", // for search's attribute
			hintTag = "hint", // for search's attribute
			curKeywordTag = "curKeyword", // for search's attribute
			allItemCountTag = "allItemCount", // for PartiallyLoadInfo's attribute
			startItemIndexTag = "startItemIndex", // for PartiallyLoadInfo's attribute
			endItemIndexTag = "endItemIndex", // for PartiallyLoadInfo's attribute
			openWithBrowserTag = "openWithBrowser";

	/**
	 * Page-level attribute maps; a repeated element overwrites earlier values.
	 */
	private Map<String,String> backgroundMap, promotionMap,
			                    templateMap; 
	// each article map: title, subtitle, image, itemId, rightFooter, leftFooter, itemImage, itemAction, CatCode
	private ArrayList<Map<String, Object>> articles; 
	// array element of each target(article) map: targetType, targetID, targetURL/targetPath, targetCategory, targetFeed [,latitude, longitude]
	private ArrayList<Map<String, String>> articleList; 
	/**
	 * Text of each Field end tag, in document order, duplicates included.
	 */
	private ArrayList<String> fieldNames;
	// k: field name, v: Map of the field's attributes
	private Map<String,Map<String,String>> fieldMap;
	/**
	 * An absent attribute is stored as a null value, not left out.
	 */
	private Map<String, String> searchMap, partialLoadInfo;
	/**
	 * Scope flags that keep article and field tags from being confused with same-named tags
	 * elsewhere.
	 */
	private boolean inArticles, inFieldList; 
						
	/**
	 * Collections are created up front so getters return empty results rather than null, except
	 * for loginInfo and catItems.
	 */
	public HomeHandler() {
		super();
		backgroundMap = new HashMap<String, String>();
		promotionMap = new HashMap<String, String>();
		templateMap = new HashMap<String, String>();
		articles = new ArrayList<Map<String, Object>>(); 
		articleList = new ArrayList<Map<String, String>>(); 
		fieldNames = new ArrayList<String>();
		fieldMap = new HashMap<String, Map<String,String>>();
		searchMap = new HashMap<String, String>();
		partialLoadInfo = new HashMap<String, String>();		
		inArticles = false;
		inFieldList = false;
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Reset before any branch, so each element starts with empty text.
		textBuffer = new StringBuilder();
		// Only the first matching branch runs, so the Articles check must stay ahead of the
		// Article check.
		if(localName.equals(backgroundTag)) {
			backgroundMap.put(imageTag, attributes.getValue(imageTag));     
			backgroundMap.put(colorTag, attributes.getValue(colorTag));     
			backgroundMap.put(cellImageTag, attributes.getValue(cellImageTag));  
			backgroundMap.put(cellColorTag, attributes.getValue(cellColorTag));  
		}
		else if(localName.equals(promotionTag)) {
			promotionMap.put(countTag, attributes.getValue(countTag));         
		}
		else if(localName.equals(templateTag)) {
			templateMap.put(defaultTag, attributes.getValue(defaultTag));         
		}
		else if(localName.equals(articlesTag)) {
			// Turns on article interpretation until the matching Articles end tag.
			inArticles = true;
		}
		else if(inArticles && localName.equals(articleTag)) {
			// Each Article's target attributes, including openWithBrowser and optional latitude
			// and longitude, are added to articleList immediately, one map per Article start.
			currentItem = new HashMap<String, String>();
			currentItem.put(targetTypeTag, attributes.getValue(targetTypeTag));
			currentItem.put(targetIdTag, attributes.getValue(targetIdTag));
			currentItem.put(targetUrlTag, attributes.getValue(targetUrlTag));
			currentItem.put(targetCategoryTag, attributes.getValue(targetCategoryTag));
			currentItem.put(targetFeedTag, attributes.getValue(targetFeedTag));
			currentItem.put(targetPathTag, attributes.getValue(targetPathTag));
			currentItem.put(getLPCategoryTag, attributes.getValue(getLPCategoryTag));
			currentItem.put(updateModeTag, attributes.getValue(updateModeTag));
			currentItem.put(openWithBrowserTag, attributes.getValue(openWithBrowserTag));
			currentItem.put("latitude", attributes.getValue("latitude"));
			currentItem.put("longitude", attributes.getValue("longitude"));
			this.articleList.add(currentItem);			 			
			
			// Fresh map for this Article's text children and itemAction.
			currentArticle = new HashMap<String, Object>();
		} 
		else if(localName.equals(fieldListTag)) 
			inFieldList = true;
		else if(inFieldList && localName.equals(fieldTag)) { 
			// Stored by the name attribute, so a repeated name replaces the earlier field's
			// attributes.
			currentItem = new HashMap<String, String>();			
			currentItem.put(typeTag, attributes.getValue(typeTag));
			currentItem.put(fieldNameTag, attributes.getValue(fieldNameTag));
			currentItem.put(sortableTag, attributes.getValue(sortableTag));
			currentItem.put(textColorTag, attributes.getValue(textColorTag));
			currentItem.put(prefixTag, attributes.getValue(prefixTag));
			this.fieldMap.put(attributes.getValue(fieldNameTag), currentItem);			 			
		}
		else if(localName.equals(searchTag)) {
			this.searchMap.put(enabledTag, attributes.getValue(enabledTag));	
			this.searchMap.put(hintTag, attributes.getValue(hintTag));	
			this.searchMap.put(curKeywordTag, attributes.getValue(curKeywordTag));	
		}
		else if(localName.equals(partiallyLoadInfoTag)) {
			this.partialLoadInfo.put(allItemCountTag, attributes.getValue(allItemCountTag));	
			this.partialLoadInfo.put(startItemIndexTag, attributes.getValue(startItemIndexTag));	
			this.partialLoadInfo.put(endItemIndexTag, attributes.getValue(endItemIndexTag));	
		}
        else if(inArticles && localName.equals(itemActionTag)) {
			// Type and url of the action are kept as a nested map inside the current article.
			Map<String, String> actionMap = new HashMap<String, String>();
			actionMap.put(typeTag, attributes.getValue(typeTag));
			actionMap.put("url",attributes.getValue("url"));
			this.currentArticle.put(itemActionTag, actionMap);
        }
		else if(localName.equals(loginInfoTag)) {
			// Each LoginInfo element replaces the whole map.
			this.loginInfo = new HashMap<String, String>();
			this.loginInfo.put(loggedInTag, attributes.getValue(loggedInTag));
			this.loginInfo.put(displayTag, attributes.getValue(displayTag));
			this.loginInfo.put(nameTag, attributes.getValue(nameTag));
			this.loginInfo.put(tokenIdTag, attributes.getValue(tokenIdTag));
		}
		else if(localName.equals(catItemTag)) {
			// Starts a new category map; its values arrive through the end tags below.
			currentCatItem = new HashMap<String, String>();
		}
		else if(localName.equals(catListTag)) {
			// A CatList start replaces any earlier list of categories.
			this.catItems = new ArrayList<Map<String, String>>();
		}
	}

	public void characters(char ch[], int start, int length) {
		// Text may arrive in several chunks per node, so it is appended.
		textBuffer.append(ch, start, length);
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// strip surrounding whitespace
		String str = textBuffer.toString().trim();

		// Article branches come before the category branches, so a CatCode inside Articles goes to
		// the article.
		if(localName.equals(unitNameTag))
			this.unitName = str;
		else if(localName.equals(titleTag))
			this.title = str;
		else if(localName.equals(articlesTag)) 
			this.inArticles = false;
		else if(this.inArticles && localName.equals(articleTitleTag))
			this.currentArticle.put(articleTitleTag,str);
		else if(this.inArticles && localName.equals(articleSubtitleTag))
		   	this.currentArticle.put(articleSubtitleTag,str);
		else if(this.inArticles && localName.equals(articleImageTag))
		   	this.currentArticle.put(articleImageTag, str);
		else if(this.inArticles && localName.equals(articleItemIdTag)) 
		   	this.currentArticle.put(articleItemIdTag, str);
		else if(this.inArticles && localName.equals(articleRightFooterTag)) 
		   	this.currentArticle.put(articleRightFooterTag, str);
		else if(this.inArticles && localName.equals(articleLeftFooterTag)) 
		   	this.currentArticle.put(articleLeftFooterTag, str);
		else if(this.inArticles && localName.equals(articleItemImageTag)) 
		   	this.currentArticle.put(articleItemImageTag, str);
		else if(this.inArticles && localName.equals(articleTag))
			articles.add(currentArticle);
		else if(this.inArticles && localName.equals("CatCode")) {
			// Same literal as catCodeTag; this branch only runs while inArticles is true.
			currentArticle.put(catCodeTag, str);
		}
		else if(localName.equals(fieldListTag)) 
			this.inFieldList = false;
		else if(localName.equals(fieldTag)) 
			this.fieldNames.add(str);

		else if(localName.equals(catItemTag)) {
			// Adds the filled category map, e.g. {CatCode=A1, title=Books, CatCount=12}, to
			// catItems.
			this.catItems.add(currentCatItem);
		}
		else if(localName.equals(catCodeTag)) {
			this.currentCatItem.put("CatCode", str);
		}
		else if(localName.equals(catNameTag)) {
			// CatName text is stored under the key title, not CatName.
			this.currentCatItem.put("title", str);
		}
		else if(localName.equals(catCountTag)) {
			this.currentCatItem.put("CatCount", str);
		}		
	}
	
	public String getUnitName() {
		return unitName;
	}
	
	public String getTitle() {
		return title;
	}

	public Map<String, String> getBackground() {
		return backgroundMap;
	}
	
	public Map<String, String> getTemplate() {
		return templateMap;
	}
	
	/**
	 * Text maps in Article closing order, aligned by index with getArticleList when every Article
	 * closes inside Articles.
	 */
	public ArrayList<Map<String, Object>> getArticles() {
		return this.articles; 
	}

	public ArrayList<Map<String, String>> getArticleList() {
		return this.articleList; 
	}
	
	public Map<String,Map<String,String>> getFieldMap() {return this.fieldMap;} 

	public Map<String,String> getSearch() {return this.searchMap;}

	public Map<String,String> getPartiallyLoadInfo() {return this. partialLoadInfo;}
	
	/**
	 * Null when no LoginInfo element was parsed.
	 */
	public Map<String, String> getLoginInfo(){
		return this.loginInfo;
	}
	
	/**
	 * Raw List of category maps, or null if the document had no CatList.
	 */
	public List getCatItems(){
		return this.catItems;
	}

    /**
     * Stores the value only; no other method in this class reads columnCount.
     */
    public void setColumnCount(String columnCount) {
        this.columnCount = columnCount;
    }
} // end of class
