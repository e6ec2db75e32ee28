/*
 * Fetches a list page as XML and turns it into categories, field specs and articles for display.
 * load() requests websiteLp plus the list id with this object as callback. onResponse then hands
 * the Document to parseDocument, which parses CatList, then FieldList, then every Article, and
 * reports to the PageCallback listener. Categories keep article positions in the articles list,
 * not copies, so lookups resolve indexes against the last parsed document. An optional overview
 * category with code "__ALL__" collects every article that carries a CatCode.
 */
package jaltetix.phone.targettype.busstop;

import jaltetix.phone.utils.HttpRequester;
import jaltetix.phone.utils.ResponseCallback;
import jaltetix.phone.guide.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListPageDao implements ResponseCallback {
	
	public enum DisplayType{
		NONE,
		TAB,
		SECTION,
	}
	
	private enum AllArticleMode{
		NONE,
		FIRST,
		LAST,
	}
	/**
	 * Describes one declared display field, read from a Field element's name, textcolor, prefix
	 * and sortable attributes.
	 */
	public class FieldSpec{
		public String name;
		public String textColor;
		public String prefix;
		public boolean sortable;
	}
	
	/**
	 * One Article element. It holds all its XML attributes, plus the text of child elements whose
	 * names are declared fields.
	 */
	public class Article{
		public String targetType;
		public String targetId;
		public HashMap<String, String> values;
		public HashMap<String, String> attributes;
	}
	
	 /**
	  * articleIndexes are positions in the articles list, in document order.
	  */
	 public class Category{
		public String code;
		public String name;
		public int count;
		public String url;
		public List<Integer> articleIndexes;
	}
	
	private List<Article> articles;
	private HashMap<String, Category> categoriesByCode;
	private List<String> categoryCodes;
	private List<FieldSpec> fields;
	private HashMap<String, FieldSpec> fieldsByName;
	private DisplayType displayType;
	private AllArticleMode allMode;
	private String filterText = ""; 
	
	public PageCallback listener;
	
	private String listId;
	
	public ListPageDao(String listId){
		this.listId = listId;
		
		articles = new ArrayList<ListPageDao.Article>();
	}
	
	public void load(){
		String urlStr = AppConfig.websiteLp + listId;
		AppConfig.logIfEnabled("ListPageDAO", "urlStr = " + urlStr);
		HttpRequester requester = new HttpRequester();
		requester.listener = this;
		requester.requestXml(urlStr, "GET", null);
	}
	
	public void setFilter(String filterText){
		this.filterText = filterText;
	}
	
	/**
	 * Returns categories in parse order, with the overview first or last when enabled. This
	 * requires a parsed CatList with at least one CatItem, because categoryCodes is created only
	 * then.
	 */
	public List<Category> getCategories(){
		List<Category> list = new ArrayList<ListPageDao.Category>();
		for(int i=0; i<categoryCodes.size(); i++){
			Category cate = categoriesByCode.get(categoryCodes.get(i));
			list.add(cate);
		}
		
		return list;
	}
	
	/**
	 * The code must be a parsed category code, because an unknown code gives a null category.
	 */
	public List<Article> getArticlesByCategory(String cateCode){
		Category cate = categoriesByCode.get(cateCode);
		 List<Article> list = new ArrayList<ListPageDao.Article>();
		
		for(int i=0; i<cate.articleIndexes.size(); i++){
			int artIdx = cate.articleIndexes.get(i);
			Article art = articles.get(artIdx);
			list.add(art);
		}
		return list;
	}
	
	public List<FieldSpec> getFields(){
		return fields;
	}
	
	/**
	 * Returns an empty list when no categories were parsed or the index is past the end. A
	 * non-empty filter keeps only articles whose "title" value contains it as a case-sensitive
	 * substring. For example, "Park" keeps "Central Park Station" and drops articles without a
	 * title.
	 */
	public List<Article> getFilteredArticles(int categoryIdx){
		List<Article> list = new ArrayList<ListPageDao.Article>();
		if(categoryCodes != null && categoryIdx < categoryCodes.size()){
			String code = categoryCodes.get(categoryIdx);
			Category category = categoriesByCode.get(code);
			for(int i=0, count = category.articleIndexes.size(); i<count; i++){
				int artIdx = category.articleIndexes.get(i);
				Article art = articles.get(artIdx);
				
				if(filterText != null && filterText.length() > 0){
					String title = art.values.get("title");
					if(title != null && title.indexOf(filterText) >= 0){
						list.add(art);
					}					
				}else{
					list.add(art);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Returns null for an out-of-range index or when no categories were parsed.
	 */
	public Category getCategoryAt(int categoryIdx){
		if(categoriesByCode != null){
			if(categoryIdx >= 0 && categoryIdx < categoryCodes.size()){
				return categoriesByCode.get(categoryCodes.get(categoryIdx));
			}
		}
		return null;
	}
	
	public int getCategoryCount(){
		// Both collections are created together in parseCategories, so a null map means there are
		// no categories.
		return categoriesByCode == null ? 0 : categoryCodes.size();
	}
	
	/**
	 * Categories and fields must be parsed before articles, because parseArticles looks both up.
	 * Any exception skips the remaining steps, and the listener is then told the exception, with
	 * isError true, instead of listId.
	 */
	private void parseDocument(Document doc){
		String message = listId;
		boolean isError = false;
		try{
			doc.getDocumentElement().normalize();
			NodeList nodes = doc.getElementsByTagName("CatList");			
			if(nodes.getLength() > 0){
				parseCategories((Element) nodes.item(0));
			}			
			nodes = doc.getElementsByTagName("FieldList");
			if(nodes.getLength() > 0){
				parseFields((Element)nodes.item(0));
			}
			
			nodes = doc.getElementsByTagName("Article");
			
			parseArticles(nodes);
		}catch(Exception e){
			message = e.toString();
			isError = true;
		}
		
		if(listener != null){
			listener.setProgressVisible(false);
			listener.showMessage(message, isError);
		}		
	}
	
	public DisplayType getDisplayType(){
		return displayType;
	}
	
	/**
	 * displayType changes only for "tab" or "section-page", compared case-insensitively. Any other
	 * value leaves its previous value. allArticleTab is read only in tab mode, so the overview
	 * exists only for tab pages.
	 */
	private void parseCategories(Element element) {
		String attrValue = element.getAttribute("displayType");
		this.allMode = AllArticleMode.NONE;
		if(attrValue != null){
			if(attrValue.equalsIgnoreCase("tab")){
				this.displayType = DisplayType.TAB;
				attrValue = element.getAttribute("allArticleTab");
				if(attrValue != null){
					if(attrValue.equalsIgnoreCase("first")){
						this.allMode = AllArticleMode.FIRST;
					}else if(attrValue.equalsIgnoreCase("last")){
						this.allMode = AllArticleMode.LAST;
					}
				}
			}else if(attrValue.equalsIgnoreCase("section-page")){
				this.displayType = DisplayType.SECTION;
			}
		}
		
		NodeList nodes = element.getElementsByTagName("CatItem");
		int count = nodes.getLength();
		
		if(count > 0){
			categoriesByCode = new HashMap<String, ListPageDao.Category>();
			categoryCodes = new ArrayList<String>();
			
			// overview category that collects every article
			if(allMode == AllArticleMode.FIRST){
				// Added before any CatItem, so the overview takes index 0.
				addOverviewCategory();
			}
		}

		for(int idx=0; idx < count; idx++){
			Element catItem = (Element) nodes.item(idx);
			Node txtNode = catItem.getElementsByTagName("CatCode").item(0).getChildNodes().item(0);
			String cateCode = txtNode.getNodeValue();
			AppConfig.logIfEnabled("ListPageDAO", "cateCode = " + cateCode);
			// When a CatCode repeats, the first CatItem wins and later duplicates are skipped. A
			// non-numeric CatCount throws NumberFormatException, which parseDocument reports as an
			// error.
			if(!categoriesByCode.containsKey(cateCode)){
				Category cat = new Category();
				cat.code = cateCode;				
				cat.name = catItem.getElementsByTagName("CatName").item(0).getChildNodes().item(0).getNodeValue();
				String countValue = catItem.getElementsByTagName("CatCount").item(0).getChildNodes().item(0).getNodeValue();
				if(countValue != null){
					cat.count = Integer.parseInt(countValue);
				}
				if(catItem.getElementsByTagName("url").getLength() > 0){					
					cat.url = catItem.getElementsByTagName("url").item(0).getChildNodes().item(0).getNodeValue();
				}
				cat.articleIndexes = new ArrayList<Integer>();
				categoriesByCode.put(cateCode, cat);
				categoryCodes.add(cateCode);
			}
		}
		
		// Added after all CatItems, so the overview is the last category.
		if(count > 0 && allMode == AllArticleMode.LAST){
			addOverviewCategory();
		}
	}

	/**
	 * The overview keeps count 0 and a null url. Its articleIndexes are filled only by
	 * parseArticles.
	 */
	private void addOverviewCategory(){
		Category cateAll = new Category();
		cateAll.code = "__ALL__";
		cateAll.name = "總覽";
		cateAll.articleIndexes = new ArrayList<Integer>();
		categoriesByCode.put("__ALL__", cateAll);
		categoryCodes.add("__ALL__");
	}
	
	private void parseArticles(NodeList nodes){
		int nodeCount = nodes.getLength();
		// Clearing keeps each article's index equal to its position in the NodeList, which is what
		// the category index lists store.
		articles.clear();
		for(int idx = 0; idx < nodeCount; idx++){
			Element article = (Element) nodes.item(idx);
			Article artItem = new Article();
			artItem.targetType = article.getAttribute("targetType");
			artItem.targetId = article.getAttribute("targetId");
			artItem.values = new HashMap<String, String>();
			artItem.attributes = new HashMap<String, String>();
			
			NamedNodeMap attrs = article.getAttributes();
			
			for(int attrIdx = 0; attrIdx < attrs.getLength(); attrIdx++){
				Attr attr = (Attr) attrs.item(attrIdx);
				artItem.attributes.put(attr.getNodeName(), attr.getNodeValue());
			}
			
			NodeList fieldList = article.getChildNodes();
			boolean addedToAll = false;
			for(int fieldIdx = 0, fieldCount = fieldList.getLength(); fieldIdx < fieldCount; fieldIdx++){
				if(fieldList.item(fieldIdx).getNodeType() != Node.TEXT_NODE){
					Element field = (Element) fieldList.item(fieldIdx);
					
					
					String fieldName = field.getNodeName();
					
					// An article with several CatCodes joins each known category. The overview
					// receives it once, through addedToAll, even when its codes match no category.
					if(fieldName.equalsIgnoreCase("CatCode")){
						String cateCode = field.getChildNodes().item(0).getNodeValue();
						Category cat = categoriesByCode.get(cateCode);
						if(cat != null){
							cat.articleIndexes.add(idx);
						}
						if(this.allMode != AllArticleMode.NONE && !addedToAll){
							categoriesByCode.get("__ALL__").articleIndexes.add(idx);
							addedToAll = true;
						}
					}else if(fieldsByName != null && fieldsByName.containsKey(fieldName) && field.getChildNodes().getLength() > 0){
						String textValue =  field.getChildNodes().item(0).getNodeValue();
						artItem.values.put(fieldName, textValue);
					}					
				}
			}
			
			articles.add(artItem);
		}
	}
	
	/**
	 * Fields keep document order in the list. With a repeated name, both entries stay in the list,
	 * but the map keeps the last one. Only a case-insensitive "true" marks a field sortable.
	 */
	private void parseFields(Element element){
		fields = new ArrayList<ListPageDao.FieldSpec>();
		fieldsByName = new HashMap<String, ListPageDao.FieldSpec>();
		NodeList nodes = element.getElementsByTagName("Field");
		
		if(nodes.getLength() > 0){
			for(int idx=0, count = nodes.getLength(); idx < count; idx++){
				Element item = (Element) nodes.item(idx);
				if(item.getAttribute("name") != null){
					FieldSpec fieldSpec = new FieldSpec();
					fieldSpec.name = item.getAttribute("name");
					if(item.getAttribute("sortable") != null && item.getAttribute("sortable").equalsIgnoreCase("true")){
						fieldSpec.sortable = true;
					}
					fieldSpec.textColor = item.getAttribute("textcolor");
					fieldSpec.prefix = item.getAttribute("prefix");
					
					fields.add(fieldSpec);
					fieldsByName.put(item.getAttribute("name"), fieldSpec);
				}
			}
		}
	}

	@Override
	public void onResponse(String url, String method, Object result, Object tag) {
		// The requester is expected to deliver a parsed Document, because the result is cast
		// without a check.
		Document doc = (Document)result;
		parseDocument(doc);		
	}
}
