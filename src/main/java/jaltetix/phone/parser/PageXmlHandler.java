/*
 * SAX handler that builds a page model from a content XML: unit name, page title, background,
 * promotion and template attributes, field texts and typed field maps, ordered page elements
 * (title, HTML, text, image) and action maps. Once any Tab has started, elements go into the
 * latest tab's list rather than contents, and later ones never return to contents. Text is
 * gathered per start tag and acted on in endElement. While inside an Action, child text is routed
 * into that action's map. Getters return live collections, and getContentUrl rewrites url when
 * read.
 */
package jaltetix.phone.parser;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jaltetix.phone.utils.ChooserItem;

public class PageXmlHandler extends DefaultHandler {
	private final String unitNameTag = "UnitName";

	private final String backgroundTag = "Background";
	private final String titleTag = "Title";
	private final String pageTitleTag = "PageTitle";
	private final String contentTag = "Content";
	private final String promotionTag = "Promotion";
	private final String templateTag = "Template";

	private final String fieldListTag = "FieldList";
	private final String fieldTag = "Field";
	private final String tabTag = "Tab";
	private final String tabNameTag = "TabName";
	private final String htmlTag = "HTML";
	private final String textTag = "Text";
	private final String imageTag = "Image";

	private final String actionsTag = "Actions";
	private final String actionTag = "Action";
	private final String shortActionNameTag = "ShortActionName";
	private final String actionNameTag = "ActionName";

	private final String imageAttr = "image";
	private final String colorAttr = "color";
	private final String cellImageAttr = "cellImage";
	private final String cellColorAttr = "cellColor";

	private final String countAttr = "count";
	private final String defaultAttr = "default";
	private final String typeAttr = "type";

	private final String actionTypeAttr = "type";
	private final String targetUrlAttr = "targetUrl";
	private final String openWithBrowserAttr = "openWithBrowser";

	private String unitName;
	private String url;
	private Map<String, String> background = new HashMap<String, String>();
	private Map<String, String> promotion = new HashMap<String, String>();
	private Map<String, String> template = new HashMap<String, String>();
	private ArrayList<String> fields = new ArrayList<String>();
	private ArrayList<PageElement> contents = new ArrayList<PageElement>();
	/**
	 * Null until the first Tab, so getTabs returns null for pages without tabs.
	 */
	private ArrayList<TabSection> tabs;
	/**
	 * Index of the latest tab: -1 before any Tab, then always tabs.size() - 1.
	 */
	private int tabIndex = -1;

	private ArrayList<Map<String, String>> fieldList = new ArrayList<Map<String, String>>();

	/**
	 * True from an Action start to its end. While true, each other closing tag's text is stored in
	 * currentActionMap under the tag's local name, before any other branch, so a Title inside an
	 * Action is neither a page element nor the page title.
	 */
	private boolean inAction;
	private ChooserItem currentAction;
	private ArrayList<HashMap<String, Object>> actionMaps;
	private ArrayList<ChooserItem> actions;
	private ArrayList<Map<String, String>> actionParams;
	private String currentActionType;
	private HashMap<String, Object> currentActionMap;

	private Map<String, String> currentField;
	/**
	 * Holds the first title and the latest HTML and Text values, each later one overwriting the
	 * last.
	 */
	private Map<String, String> summary = new HashMap<String, String>();

	private StringBuilder text;
	private boolean inFieldList = false;

	private String urlType;
	private String pageTitle;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Cleared at every start tag, so a Text end only sees its urlType when Text has no child
		// elements.
		urlType = "";
		text = new StringBuilder();
		if (localName.equals(backgroundTag)) {
			background.put(imageAttr, atts.getValue(imageAttr));
			background.put(colorAttr, atts.getValue(colorAttr));
			background.put(cellImageAttr, atts.getValue(cellImageAttr));
			background.put(cellColorAttr, atts.getValue(cellColorAttr));
		} else if (localName.equals(contentTag)) {
			// set URL only when there is full URL available
			if (atts.getValue("xURL") != null)
				url = atts.getValue("xURL");
		} else if (localName.equals(promotionTag)) {
			promotion.put(countAttr, atts.getValue(countAttr));
		} else if (localName.equals(templateTag)) {
			template.put(defaultAttr, atts.getValue(defaultAttr));
		} else if (localName.equals(fieldListTag)) {
			// Only Field starts inside FieldList create typed maps; Field ends anywhere still add
			// their text to fields.
			inFieldList = true;
		} else if (inFieldList && localName.equals(fieldTag)) {
			currentField = new HashMap<String, String>();
			currentField.put(typeAttr, atts.getValue(typeAttr));
			fieldList.add(currentField);
		} else if (localName.equalsIgnoreCase(tabTag)) {
			// Later elements go into this tab until the next Tab start.
			tabIndex++;
			TabSection tab = new TabSection();
			tab.elements = new ArrayList<PageElement>();
			if (tabs == null)
				tabs = new ArrayList<TabSection>();
			tabs.add(tab);
		} else if (localName.equalsIgnoreCase(textTag)) {
			if (atts.getValue("urlType") != null) {
				urlType = atts.getValue("urlType");
			}
		} else if (localName.equals(actionsTag)) {
			actions = new ArrayList<ChooserItem>();
			actionMaps = new ArrayList<HashMap<String, Object>>();
		} else if (localName.equals(actionTag)) {
			inAction = true;
			currentActionMap = new HashMap<String, Object>();
			currentActionType = atts.getValue(typeAttr);

			// Copies every Action attribute, keyed by qualified name, into its map, including
			// type.
			for (int i = 0; i < atts.getLength(); i++) {
				String attName = atts.getQName(i);
				currentActionMap.put(attName, atts.getValue(attName));
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Trimmed, so whitespace around element text never reaches the model.
		String lastText = text.toString().trim();
		Log.d("mydebug", "tag(localName) = " + localName);
		if (inAction && !localName.equalsIgnoreCase(actionTag)) {
			if (currentActionMap != null) {
				currentActionMap.put(localName, lastText);
			}
		} else if (localName.equals(unitNameTag)) {
			unitName = lastText;
		} else if (localName.equalsIgnoreCase(titleTag)) {
			// Only the first Title or PageTitle sets pageTitle; every Title still becomes a page
			// element.
			if (pageTitle == null) {
				pageTitle = lastText;
				summary.put(titleTag, lastText);
				Log.d("mydebug", "set CP title = " + pageTitle);
			}

			if (tabIndex >= 0) {
				tabs.get(tabIndex).elements.add(new PageElement(titleTag
						.toLowerCase(), lastText));
			} else {
				contents.add(new PageElement(titleTag.toLowerCase(), lastText));
			}
		} else if (localName.equals(pageTitleTag)) {
			if (pageTitle == null) {
				pageTitle = lastText;
				summary.put(titleTag, lastText);
				Log.d("mydebug", "set CP title = " + pageTitle);
			}
		} else if (localName.equals(fieldListTag)) {
			inFieldList = false;
		} else if (localName.equals(fieldTag)) {
			fields.add(lastText);
		} else if (localName.equalsIgnoreCase(tabNameTag)) {
			// TabName must follow a Tab start, or tabs is null; it names the latest tab.
			tabs.get(tabIndex).name = lastText;
		} else if (localName.equalsIgnoreCase(htmlTag)) {
			summary.put(htmlTag, lastText);
			if (tabIndex >= 0) {
				tabs.get(tabIndex).elements.add(new PageElement(htmlTag
						.toLowerCase(), lastText));
			} else {
				contents.add(new PageElement(htmlTag.toLowerCase(), lastText));
			}
		} else if (localName.equalsIgnoreCase(textTag)) {
			summary.put(textTag, lastText);
			// Text with urlType "iTunes", in any case, is left out of the elements but still
			// recorded in summary.
			if (urlType != null && urlType.equalsIgnoreCase("iTunes")) {
				// iTunes links are skipped
			} else {
				PageElement el = new PageElement(textTag.toLowerCase(),
						lastText);
				// linkType stays null for Text without a urlType attribute.
				if (urlType != null && urlType.length() > 0) {
					el.linkType = urlType;
				}
				if (tabIndex >= 0) {
					tabs.get(tabIndex).elements.add(el);
				} else {
					contents.add(el);
				}
			}
		} else if (localName.equalsIgnoreCase(imageTag)) {
			if (tabIndex >= 0) {
				tabs.get(tabIndex).elements.add(new PageElement(imageTag
						.toLowerCase(), lastText));
			} else {
				contents.add(new PageElement(imageTag.toLowerCase(), lastText));
			}
		} else if (localName.equalsIgnoreCase(actionTag)) {
			inAction = false;
			if (currentActionMap != null) {
				actionMaps.add(currentActionMap);
			}
		} else if (currentAction != null && localName.equalsIgnoreCase(actionNameTag)) {
			currentAction.setCode(lastText);
			currentAction.setItems(actionParams);
			actionParams = null;
			actions.add(currentAction);
		} else if (currentAction != null && localName.equalsIgnoreCase(shortActionNameTag)) {
			currentAction.setName(lastText);
		}
	}

	public String getUnitName() {
		return unitName;
	}

	/**
	 * Replaces every "cp.asp" with "ct.asp" and keeps the result, e.g. ".../cp.asp?id=5" becomes
	 * ".../ct.asp?id=5"; repeat calls return the same value.
	 */
	public String getContentUrl() {
		if (url != null) {
			url = url.replace("cp.asp", "ct.asp");
		}
		return url;
	}

	public ArrayList<TabSection> getTabs() {
		return tabs;
	}

	public ArrayList<String> getFields() {
		return fields;
	}

	public ArrayList<PageElement> getContents() {
		return contents;
	}

	/**
	 * Returns the raw attribute and child-text maps; null if no Actions element appeared.
	 */
	public ArrayList<HashMap<String, Object>> getActions() {
		return actionMaps;
	}

	public ArrayList<Map<String, String>> getFieldList() {
		return fieldList;
	}

	public class TabSection {
		public String name;
		public ArrayList<PageElement> elements;
	}

	public class PageElement {
		public PageElement(String type, String content) {
			this.type = type;
			this.content = content;
		}

		public String type;
		public String content;
		public String linkType;
	}

}
