/*
 * Collects a library-system reply with SAX in one pass: startElement sorts each element into flat
 * lists and maps, and cursor fields (the current row, action, field list, option list and the
 * batch and setting flags) tell nested Param, Field and Option elements where they belong. The
 * per-row lists stay index-aligned because every Row appends one entry to each of them. Nothing is
 * cleared between parses, so an instance serves one document, and the getters return the live
 * collections afterwards. Elements are matched by local name, which a SAX parser fills in when it
 * is namespace aware.
 */
package jaltetix.phone.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a reply of the library system for the lists, details and forms:
 *
 * <pre>
 * &lt;Root message=".." text=".." content=".." totalCount="12" resId=".."
 *       holdId=".." barcode=".." returnDate=".." operationHint=".."&gt;
 *   &lt;Column name="書名" tag="title" type="title|normal|notice|warning|image"/&gt;   shown fields, in order
 *   &lt;Row targetType=".." targetId=".." module=".." method=".." groupKey=".."&gt;      any attributes
 *     &lt;Value name="title"&gt;..&lt;/Value&gt;                                      the row's fields
 *     &lt;Param name=".." value=".."/&gt;                                       the row's parameters
 *     &lt;Note disabled="true" disabledMessage=".."/&gt;                         why it can't be chosen
 *     &lt;ItemAction name=".." module=".." method=".." type=".." confirmText=".."&gt;
 *       &lt;Param name=".." value=".."/&gt; &lt;Field ../&gt;
 *     &lt;/ItemAction&gt;
 *   &lt;/Row&gt;
 *   &lt;BatchAction disabled=".." disabledMessage=".."&gt;
 *     &lt;ItemAction name=".." submitModule=".." submitMethod=".." confirmText=".."&gt;
 *       &lt;Param name="key"/&gt;                                                the rows' fields sent
 *     &lt;/ItemAction&gt;
 *   &lt;/BatchAction&gt;
 *   &lt;InsertAction name=".." submitModule=".." submitMethod=".." submitType=".."&gt; &lt;Field ../&gt; &lt;/InsertAction&gt;
 *   &lt;TabList text=".."&gt; &lt;Tab text=".."&gt; &lt;Field ../&gt; &lt;/Tab&gt; &lt;/TabList&gt;
 *   &lt;SortField name=".." paramName="sortfield:.."/&gt;                        sent as parameter=paramName
 *   &lt;Locations name=".." defaultValue=".."&gt; &lt;Location text=".." value=".."/&gt; &lt;/Locations&gt;
 *   &lt;Item text=".." value=".." region=".."/&gt;                                 pickup places
 *   &lt;OtherParams parameterName=".."/&gt;
 *   &lt;Setting name=".." defaultValue="0" submitModule=".." submitMethod=".."&gt; &lt;Option text=".." value="0"/&gt; &lt;/Setting&gt;
 * &lt;/Root&gt;
 * </pre>
 *
 * A form field is &lt;Field type="text|number|select|date|zipCode|hidden|copyCheckbox|keepSiteSelect"
 * name=".." text=".." defaultValue=".." readonly="false" required="true" ..&gt; with
 * &lt;Option text=".." value=".."/&gt; children, and is read as {field: attributes, option: list}.
 */
public class ApiResponse extends DefaultHandler {
	/**
	 * Attributes of Root; each stays null when Root lacks it.
	 */
	private String message, text, content, resId, holdId, barcode, returnDate, operationHint;
	/**
	 * Stays 0 without a totalCount attribute; a non-numeric value makes parseInt throw
	 * NumberFormatException out of the parse.
	 */
	private int totalCount;
	/**
	 * The three Column lists are parallel: index i of labels, keys and types describes the same
	 * column, in document order.
	 */
	private ArrayList<String> columnLabels = new ArrayList<String>();
	private ArrayList<String> columnKeys = new ArrayList<String>();
	private ArrayList<String> displayTypes = new ArrayList<String>();
	/**
	 * One map per Row, from each Value's name to its trimmed text.
	 */
	private ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, String>> rowsAttributes = new ArrayList<Map<String, String>>();
	/**
	 * Per-row Param attribute maps, holding only the Params that sit outside any ItemAction.
	 */
	private ArrayList<ArrayList<Map<String, String>>> rowParams = new ArrayList<ArrayList<Map<String, String>>>();
	/**
	 * Per-row Note attributes; a row without a Note keeps an empty map, and a second Note in a row
	 * overwrites matching keys through putAll.
	 */
	private ArrayList<Map<String, String>> batchNotes = new ArrayList<Map<String, String>>();
	/**
	 * Typed as Object, but each entry is the row's list of action maps, which is why the add in
	 * startElement needs a cast.
	 */
	private ArrayList<Object> itemActions = new ArrayList<Object>();
	private HashMap<String, String> batchActionsAttributes;
	/**
	 * Actions inside BatchAction; their param entry holds only Param names as strings.
	 */
	private ArrayList<Map<String, Object>> batchActions = new ArrayList<Map<String, Object>>();
	/**
	 * InsertActions and insertActionAttributes are parallel, one entry per InsertAction: its field
	 * list and its attributes.
	 */
	private ArrayList<ArrayList<Map<String, Object>>> insertActions = new ArrayList<ArrayList<Map<String, Object>>>();
	private ArrayList<Map<String, String>> insertActionAttributes = new ArrayList<Map<String, String>>();
	/**
	 * Each Tab as a map with tab_attr, its attributes, and tab_field, its fields.
	 */
	private ArrayList<Map<String, Object>> tabList = new ArrayList<Map<String, Object>>();
	private HashMap<String, Object> tabListAttributes;
	private ArrayList<Map<String, String>> sortableFields = new ArrayList<Map<String, String>>();
	private ArrayList<Map<String, String>> locations = new ArrayList<Map<String, String>>();
	private HashMap<String, String> locationAttributes;
	private ArrayList<Map<String, String>> itemsList = new ArrayList<Map<String, String>>();
	private HashMap<String, String> otherParams;
	private HashMap<String, String> settingAttributes;
	/**
	 * Setting Options keyed by their text; a repeated text keeps the last value.
	 */
	private HashMap<String, String> settingOptions = new HashMap<String, String>();

	/**
	 * Cursors that route nested elements: a Field goes into currentFields and an Option into
	 * currentOptions, whichever ItemAction, InsertAction, Tab or Field opened them last.
	 */
	private Map<String, Object> currentRow;
	private HashMap<String, Object> currentAction;
	private ArrayList<Map<String, Object>> currentFields;
	private ArrayList<Map<String, String>> currentOptions;
	private boolean inBatch, inSetting;
	/**
	 * Name of the Value being read, paired with buffer at its end tag.
	 */
	private String valueName;
	/**
	 * Text is accumulated because SAX may split one text node over several characters calls; it is
	 * cleared only when a Value starts, so text of other elements gathers here unused.
	 */
	private StringBuilder buffer = new StringBuilder();

	/**
	 * Keys are local names, so a namespace prefix is dropped and two attributes sharing a local
	 * name keep the last value.
	 */
	private static HashMap<String, String> toMap(Attributes attributes) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < attributes.getLength(); i++) {
			map.put(attributes.getLocalName(i), attributes.getValue(i));
		}
		return map;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		HashMap<String, String> attrs = toMap(attributes);
		if (localName.equals("Root")) {
			message = attrs.get("message");
			text = attrs.get("text");
			content = attrs.get("content");
			resId = attrs.get("resId");
			holdId = attrs.get("holdId");
			barcode = attrs.get("barcode");
			returnDate = attrs.get("returnDate");
			operationHint = attrs.get("operationHint");
			// Checked for null so that a missing count leaves 0.
			if (attrs.get("totalCount") != null) {
				totalCount = Integer.parseInt(attrs.get("totalCount"));
			}
		} else if (localName.equals("Column")) {
			columnLabels.add(attrs.get("name"));
			columnKeys.add(attrs.get("tag"));
			displayTypes.add(attrs.get("type"));
		} else if (localName.equals("Row")) {
			// Every Row appends to all five per-row lists at once, which keeps index i of each
			// pointing at the same row.
			currentRow = new HashMap<String, Object>();
			rows.add(currentRow);
			rowsAttributes.add(attrs);
			rowParams.add(new ArrayList<Map<String, String>>());
			batchNotes.add(new HashMap<String, String>());
			itemActions.add(new ArrayList<Map<String, Object>>());
		} else if (localName.equals("Value")) {
			valueName = attrs.get("name");
			buffer.setLength(0);
		} else if (localName.equals("Note")) {
			// A Note attaches to the most recent Row; one before any Row throws
			// IndexOutOfBoundsException.
			batchNotes.get(batchNotes.size() - 1).putAll(attrs);
		} else if (localName.equals("Param")) {
			// A Param outside an action belongs to the last Row; in a batch action only its name
			// is kept, in a row action all its attributes.
			if (currentAction == null) {
				rowParams.get(rowParams.size() - 1).add(attrs);
			} else if (inBatch) {
				((ArrayList<String>) currentAction.get("param")).add(attrs.get("name"));
			} else {
				((ArrayList<Map<String, String>>) currentAction.get("param")).add(attrs);
			}
		} else if (localName.equals("ItemAction")) {
			// An action map has itemAction (its attributes), param and field; its field list also
			// becomes currentFields, so the Fields that follow land in it.
			currentAction = new HashMap<String, Object>();
			currentAction.put("itemAction", new HashMap<String, Object>(attrs));
			currentAction.put("param", new ArrayList<Object>());
			currentFields = new ArrayList<Map<String, Object>>();
			currentAction.put("field", currentFields);
			// inBatch picks the owner: the batch list, or the action list of the last Row.
			if (inBatch) {
				batchActions.add(currentAction);
			} else {
				((ArrayList<Map<String, Object>>) itemActions.get(itemActions.size() - 1)).add(currentAction);
			}
		} else if (localName.equals("BatchAction")) {
			inBatch = true;
			batchActionsAttributes = attrs;
		} else if (localName.equals("InsertAction")) {
			// Each InsertAction opens a new field list that the following Field elements fill.
			insertActionAttributes.add(attrs);
			currentFields = new ArrayList<Map<String, Object>>();
			insertActions.add(currentFields);
		} else if (localName.equals("TabList")) {
			tabListAttributes = new HashMap<String, Object>(attrs);
		} else if (localName.equals("Tab")) {
			HashMap<String, Object> tab = new HashMap<String, Object>();
			currentFields = new ArrayList<Map<String, Object>>();
			tab.put("tab_attr", attrs);
			tab.put("tab_field", currentFields);
			tabList.add(tab);
		} else if (localName.equals("Field")) {
			// Each Field opens a fresh option list, so Options up to the next Field attach to this
			// one; a Field with no owner yet finds currentFields null.
			HashMap<String, Object> field = new HashMap<String, Object>();
			currentOptions = new ArrayList<Map<String, String>>();
			field.put("field", attrs);
			field.put("option", currentOptions);
			currentFields.add(field);
		} else if (localName.equals("Option")) {
			// Options inside a Setting go to settingOptions instead of the last Field.
			if (inSetting) {
				settingOptions.put(attrs.get("text"), attrs.get("value"));
			} else {
				currentOptions.add(attrs);
			}
		} else if (localName.equals("SortField")) {
			sortableFields.add(attrs);
		} else if (localName.equals("Locations")) {
			locationAttributes = attrs;
		} else if (localName.equals("Location")) {
			locations.add(attrs);
		} else if (localName.equals("Item")) {
			itemsList.add(attrs);
		} else if (localName.equals("OtherParams")) {
			otherParams = attrs;
		} else if (localName.equals("Setting")) {
			inSetting = true;
			settingAttributes = attrs;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Stored under its name in the current row; a repeated name in one row overwrites the
		// earlier text.
		if (localName.equals("Value")) {
			currentRow.put(valueName, buffer.toString().trim());
		} else if (localName.equals("ItemAction")) {
			currentAction = null;
		} else if (localName.equals("BatchAction")) {
			inBatch = false;
		} else if (localName.equals("Setting")) {
			inSetting = false;
		}
	}

	public String getMessage() {
		return message;
	}

	public String getText() {
		return text;
	}

	public String getContent() {
		return content;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public String getResId() {
		return resId;
	}

	public String getHoldId() {
		return holdId;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getReturnDate() {
		return returnDate;
	}

	public String getOperationHint() {
		return operationHint;
	}

	public ArrayList<String> getColumnLabels() {
		return columnLabels;
	}

	public ArrayList<String> getColumnKeys() {
		return columnKeys;
	}

	public ArrayList<String> getDisplayTypes() {
		return displayTypes;
	}

	public ArrayList<Map<String, Object>> getRows() {
		return rows;
	}

	public ArrayList<Map<String, String>> getRowsAttributes() {
		return rowsAttributes;
	}

	/**
	 * Index i holds the Params of row i in getRows.
	 */
	public ArrayList<ArrayList<Map<String, String>>> getRowParams() {
		return rowParams;
	}

	public ArrayList<Map<String, String>> getBatchNotes() {
		return batchNotes;
	}

	/**
	 * Each entry is a List of action maps for the row at the same index in getRows.
	 */
	public ArrayList<Object> getItemActions() {
		return itemActions;
	}

	public HashMap<String, String> getBatchActionsAttributes() {
		return batchActionsAttributes;
	}

	/**
	 * The param lists here hold Strings, unlike row actions, whose param lists hold attribute
	 * maps.
	 */
	public ArrayList<Map<String, Object>> getBatchActions() {
		return batchActions;
	}

	public ArrayList<ArrayList<Map<String, Object>>> getInsertActions() {
		return insertActions;
	}

	public ArrayList<Map<String, String>> getInsertActionAttributes() {
		return insertActionAttributes;
	}

	public ArrayList<Map<String, Object>> getTabList() {
		return tabList;
	}

	public HashMap<String, Object> getTabListAttributes() {
		return tabListAttributes;
	}

	public ArrayList<Map<String, String>> getSortableFields() {
		return sortableFields;
	}

	public ArrayList<Map<String, String>> getLocations() {
		return locations;
	}

	public HashMap<String, String> getLocationAttributes() {
		return locationAttributes;
	}

	public ArrayList<Map<String, String>> getItemsList() {
		return itemsList;
	}

	public HashMap<String, String> getOtherParams() {
		return otherParams;
	}

	public HashMap<String, String> getSettingAttributes() {
		return settingAttributes;
	}

	public HashMap<String, String> getSettingOptions() {
		return settingOptions;
	}
}
