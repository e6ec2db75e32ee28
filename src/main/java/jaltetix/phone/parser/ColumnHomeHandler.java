/*
 * Turns a column-page XML response into maps and lists, replacing all three parsing callbacks and
 * every getter of HomeHandler with its own copy of the state. startElement resets the text buffer
 * and records attribute values for page-level elements, articles, fields, search, paging and
 * login. characters collects text, and endElement files it into the current article, the
 * field-name list or the current category item. The inArticles and inFieldList flags are set by
 * the opening container tags and cleared by the closing ones, and they decide which branch a
 * shared name such as image or CatCode reaches. Getters are meant to be read after parsing and
 * return the live collections.
 */
package jaltetix.phone.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltetix.phone.gip.query.SearchCriteria;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * jaltetix/phone/parser/ColumnHomeHandler.java
 */

public class ColumnHomeHandler extends HomeHandler {

    /**
     * Null until a LoginInfo element starts; each LoginInfo start replaces the map with a new one.
     */
    private Map<String,String> loginInfo;
    /**
     * Raw element text of UnitName and Title, kept untrimmed in this class.
     */
    private String unitName,title;
    /**
     * Recreated at every start tag but not at end tags, so a parent's end tag sees text from its
     * last child's start onward, not only its own direct text.
     */
    private StringBuilder textBuffer;
    /**
     * Shared scratch map: the Article branch and the Field branch both reassign it, and it only
     * ever points at the map built most recently.
     */
    private Map<String,String> currentItem;
    /**
     * Created at each Article start and filled by child end tags; it is appended to articles when
     * the Article closes, and itemAction may add a nested map, hence the Object value type.
     */
    private Map<String,Object> currentArticle;
    /**
     * Stays null until a CatList element starts, and each CatList start discards earlier items.
     */
    private List<SearchCriteria> catItems;
    /**
     * Set at each CatItem start and never cleared, so after the first CatItem every later
     * unmatched end tag reaches the category branch of endElement.
     */
    private SearchCriteria currentCatItem;
    private String columnCount; // column数量

    /**
     * Compared against SAX localName, so if the parser reports an empty localName (not
     * namespace-aware), no tag matches; some constants share a value, e.g. nameTag and
     * fieldNameTag are both name, articleImageTag2 and imageTag are both image.
     */
    private final String unitNameTag = "UnitName",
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
            articleItemIdTag2 = "itemId", // for Article's child
            articleRightFooterTag2 = "rightFooter",   // for Article's child
            articleLeftFooterTag2 = "leftFooter", // for Article's child
            articleItemImageTag2 = "itemImage", // for Article's child
            itemActionTag2 = "itemAction", // for Article's child
            articleImageTag2 = "image", // for Article's child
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
            textColorTag = "textcolor", // for Field's attribute
            prefixTag = "prefix", // for Field's attribute
            enabledTag = "enabled", // for search's attribute
            hintTag = "hint", // for search's attribute
            curKeywordTag = "curKeyword", // for search's attribute
            allItemCountTag = "allItemCount", // for PartiallyLoadInfo's attribute
            startItemIndexTag = "startItemIndex", // for PartiallyLoadInfo's attribute
            endItemIndexTag = "endItemIndex", // for PartiallyLoadInfo's attribute
            columnCountTag = "columnCount"; // for Articles's attribute

    /**
     * Attribute maps for single page-level elements; a repeated element overwrites the earlier
     * values under the same keys.
     */
    private Map<String,String> backgroundMap, promotionMap,
                                templateMap;
    // each article map: title, subtitle, itemId, rightFooter, leftFooter, itemImage, image, itemAction, CatCode
    private ArrayList<Map<String, Object>> articles;
    // array element of each target(article) map: targetType, targetID, targetURL/targetPath, targetCategory, targetFeed [,latitude, longitude]
    private ArrayList<Map<String, String>> articleList;
    /**
     * Text of every Field end tag, in document order, including empty text and duplicates.
     */
    private ArrayList<String> fieldNames;
    // k: field name, v: Map of the field's attributes
    private Map<String,Map<String,String>> fieldMap;
    /**
     * Filled from attributes of Search and PartiallyLoadInfo; an absent attribute is stored as a
     * null value because Attributes.getValue returns null.
     */
    private Map<String, String> searchMap, partialLoadInfo;
    /**
     * Context flags that gate article children and Field attributes so tags with common names are
     * not misfiled.
     */
    private boolean inArticles, inFieldList;

    /**
     * Everything the getters return is created empty here except loginInfo and catItems, which
     * stay null if their elements never appear.
     */
    public ColumnHomeHandler() {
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

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Reset before matching, so text from a previous element never leaks into this one.
        textBuffer = new StringBuilder();
        // First matching branch wins, and only one branch runs per tag, so order matters where
        // names or flags overlap.
        if(localName.equals(backgroundTag)) {
            // Keys are always written, even with null values, so callers must check values rather
            // than containsKey.
            backgroundMap.put(imageTag, attributes.getValue(imageTag));
            backgroundMap.put(colorTag, attributes.getValue(colorTag));
            backgroundMap.put(cellImageTag, attributes.getValue(cellImageTag));
            backgroundMap.put(cellColorTag, attributes.getValue(cellColorTag));
        } else if(localName.equals(promotionTag)) {
            promotionMap.put(countTag, attributes.getValue(countTag));
        } else if(localName.equals(templateTag)) {
            templateMap.put(defaultTag, attributes.getValue(defaultTag));
        } else if(localName.equals(articlesTag)) {
            // count of columns on the column page
            setColumnCount(attributes.getValue(columnCountTag));
            // From here until Articles closes, Article, itemAction and the lowercase article child
            // tags are interpreted as article data.
            inArticles = true;
        } else if(inArticles && localName.equals(articleTag)) {
            // Target attributes go into articleList at the Article start, while text children go
            // into articles only at its end; index i of both lists refers to the same Article as
            // long as every Article closes inside Articles.
            currentItem = new HashMap<String, String>();
            currentItem.put(targetTypeTag, attributes.getValue(targetTypeTag));
            currentItem.put(targetIdTag, attributes.getValue(targetIdTag));
            currentItem.put(targetUrlTag, attributes.getValue(targetUrlTag));
            currentItem.put(targetCategoryTag, attributes.getValue(targetCategoryTag));
            currentItem.put(targetFeedTag, attributes.getValue(targetFeedTag));
            currentItem.put(targetPathTag, attributes.getValue(targetPathTag));
            currentItem.put(getLPCategoryTag, attributes.getValue(getLPCategoryTag));
            currentItem.put(updateModeTag, attributes.getValue(updateModeTag));
            currentItem.put("latitude", attributes.getValue("latitude"));
            currentItem.put("longitude", attributes.getValue("longitude"));
            this.articleList.add(currentItem);

            // A fresh map per Article, so children of one Article never mix with the previous one.
            currentArticle = new HashMap<String, Object>();
        } else if(localName.equals(fieldListTag)) {
            inFieldList = true;
        } else if(inFieldList && localName.equals(fieldTag)) {
            // Keyed by the name attribute: a later Field with the same name overwrites the earlier
            // one, and a missing name is stored under a null key, which HashMap allows.
            currentItem = new HashMap<String, String>();
            currentItem.put(typeTag, attributes.getValue(typeTag));
            currentItem.put(fieldNameTag, attributes.getValue(fieldNameTag));
            currentItem.put(sortableTag, attributes.getValue(sortableTag));
            currentItem.put(textColorTag, attributes.getValue(textColorTag));
            currentItem.put(prefixTag, attributes.getValue(prefixTag));
            this.fieldMap.put(attributes.getValue(fieldNameTag), currentItem);
        } else if(localName.equals(searchTag)) {
            this.searchMap.put(enabledTag, attributes.getValue(enabledTag));
            this.searchMap.put(hintTag, attributes.getValue(hintTag));
            this.searchMap.put(curKeywordTag, attributes.getValue(curKeywordTag));
        } else if(localName.equals(partiallyLoadInfoTag)) {
            this.partialLoadInfo.put(allItemCountTag, attributes.getValue(allItemCountTag));
            this.partialLoadInfo.put(startItemIndexTag, attributes.getValue(startItemIndexTag));
            this.partialLoadInfo.put(endItemIndexTag, attributes.getValue(endItemIndexTag));
        } else if(inArticles && localName.equals(itemActionTag2)) {
            Map<String, String> actionMap = new HashMap<String, String>();
            actionMap.put(typeTag, attributes.getValue(typeTag));
            actionMap.put("url", attributes.getValue("url"));
            this.currentArticle.put(itemActionTag2, actionMap);
        } else if(localName.equals(loginInfoTag)) {
            loginInfo = new HashMap<String, String>();
            loginInfo.put(loggedInTag, attributes.getValue(loggedInTag));
            loginInfo.put(displayTag, attributes.getValue(displayTag));
            loginInfo.put(nameTag, attributes.getValue(nameTag));
            loginInfo.put(tokenIdTag, attributes.getValue(tokenIdTag));
        } else if(localName.equals(catItemTag)) {
            // The SearchCriteria is filled by the CatCode, CatName, CatCount, xqCondition and
            // image end tags, then added to catItems when CatItem closes.
            currentCatItem = new SearchCriteria();
        } else if(localName.equals(catListTag)) {
            catItems = new ArrayList<SearchCriteria>();
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // SAX may split one text node across several calls, so chunks are appended rather than
        // assigned.
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Not trimmed, so indentation and line breaks around the text are kept in every stored
        // value.
        String str = textBuffer.toString();

        if(localName.equals(unitNameTag)) {
            this.unitName = str;
        } else if(localName.equals(titleTag)) {
            this.title = str;
        } else if(localName.equals(articlesTag)) {
            this.inArticles = false;
        } else if(this.inArticles && localName.equals(articleTitleTag)) {
            this.currentArticle.put(articleTitleTag, str);
        } else if(this.inArticles && localName.equals(articleSubtitleTag)) {
            this.currentArticle.put(articleSubtitleTag, str);
        } else if(this.inArticles && localName.equals(articleItemIdTag2)) {
            this.currentArticle.put(articleItemIdTag2, str);
        } else if(this.inArticles && localName.equals(articleRightFooterTag2)) {
            this.currentArticle.put(articleRightFooterTag2, str);
        } else if(this.inArticles && localName.equals(articleLeftFooterTag2)) {
            this.currentArticle.put(articleLeftFooterTag2, str);
        } else if(this.inArticles && localName.equals(articleItemImageTag2)) {
            this.currentArticle.put(articleItemImageTag2, str);
        } else if(this.inArticles && localName.equals(articleImageTag2)) {

            this.currentArticle.put(articleImageTag2, str);

        } else if(this.inArticles && localName.equals(articleTag)) {
            // currentArticle is appended only here; an Article without text children still adds an
            // empty map, keeping the index alignment with articleList.
            articles.add(currentArticle);
        } else if(this.inArticles && localName.equals("CatCode")) {
            currentArticle.put(catCodeTag, str);
        } else if(localName.equals(fieldListTag)) {
            this.inFieldList = false;
        } else if(localName.equals(fieldTag)) {
            // Runs for any Field end tag, not only inside FieldList, since this check ignores
            // inFieldList.
            this.fieldNames.add(str);
        } else if(currentCatItem != null) {
            if(localName.equals(catCodeTag))
                currentCatItem.setCatCode(str);
            else if(localName.equals(catNameTag))
                currentCatItem.setCatName(str);
            else if(localName.equals(catCountTag))
                currentCatItem.setCatCount(str);
            else if(localName.equals("xqCondition"))
                currentCatItem.setXqCondition(str);
            else if(localName.equals("image"))
                currentCatItem.addCoverImage(str);
            else if(localName.equals(catItemTag))
                catItems.add(currentCatItem);
        }
    }

    @Override
    public String getUnitName() {
        return unitName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Map<String, String> getBackground() {
        return backgroundMap;
    }

    @Override
    public Map<String, String> getTemplate() {
        return templateMap;
    }

    @Override
    public ArrayList<Map<String, Object>> getArticles() {
        return this.articles;
    }

    @Override
    public ArrayList<Map<String, String>> getArticleList() {
        return this.articleList;
    }

    @Override
    public Map<String,Map<String,String>> getFieldMap() { return this.fieldMap; }

    @Override
    public Map<String,String> getSearch() { return this.searchMap;}

    @Override
    public Map<String,String> getPartiallyLoadInfo() { return this. partialLoadInfo; }

    /**
     * Null when the document had no LoginInfo element.
     */
    @Override
    public Map<String, String> getLoginInfo() {
        return loginInfo;
    }

    /**
     * Holds SearchCriteria objects in this class, unlike the string maps of the base class; null
     * if no CatList was seen.
     */
    @Override
    public List getCatItems() { return catItems; }

    /**
     * Called from startElement with the Articles columnCount attribute, which may be null if the
     * attribute is absent.
     */
    @Override
    public void setColumnCount(String columnCount) {
        this.columnCount = columnCount;
    }
} // end of class
