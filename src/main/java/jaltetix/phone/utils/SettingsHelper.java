/*
 * Builds the settings screen model as a static list of SelectField entries and saves the user's
 * choices to the "settings" SharedPreferences file. init stores the context and creates one entry
 * for each recognized name in the setting_items array. That entry is either a single-choice
 * language field or a multi-choice field of notification topics read from the icon XML. Each
 * builder restores the saved selection under the field's key, the same key saveSetting writes, so
 * init must run before getSupportedLanguage or saveSetting.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import jaltetix.phone.form.SelectField;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.IconXmlLoader;

public class SettingsHelper {
    /**
     * Shared by every method; set on each init call and used for resources and preferences.
     */
    private static Context context = null;
    public static List<SelectField> settingItems = null;
    private static List<HashMap<String,String>> notificationNodes;
    /**
     * Checked by init; while false, each init call rebuilds settingItems from scratch.
     */
    private static boolean initialized = false;

    public static void init(Context context) {
        SettingsHelper.context = context;
        if ( ! initialized) {
            settingItems = new ArrayList<SelectField>();
            // Entries other than supports_languages and notification_nodes are skipped; the order
            // of fields follows this array.
            String[] items = context.getResources().getStringArray(AppResources.ArrayRes.setting_items);
            for(String item : items) {
                if (item.equalsIgnoreCase("supports_languages")) {
                    settingItems.add(buildLanguageItem());
                }
                else if (item.equalsIgnoreCase("notification_nodes")) {
                    settingItems.add(buildNotificationItem());
                }
            }
        }
    }

    /**
     * Returns the selected value of the first language field that has one, or "zh" when none does,
     * for example when no language field is configured.
     */
    public static String getSupportedLanguage() {
        String lang = "zh";
        for(int i=0; i<settingItems.size(); ++i) {
            SelectField sf = settingItems.get(i);
            if (sf.key.equals("supports_languages") && sf.selectedValue.length() > 0) {
                lang = sf.selectedValue;
                break;
            }
        }
        return lang;
    }

    /**
     * Starts with every topic selected, then unselects those missing from the saved set. For
     * topics A, B, C and a saved set {A, C}, only B ends unselected. With no saved set all stay
     * selected, and a saved empty set unselects all.
     */
    private static SelectField buildNotificationItem() {
        Log.d("mydebug", "initializeNotificationNodes-1");
        IconXmlLoader iconXmlLoader = IconXmlLoader.getInstance();
        Log.d("mydebug", "initializeNotificationNodes-2");
        Element xmlRoot = iconXmlLoader.loadXml(context);
        Log.d("mydebug", "initializeNotificationNodes-3");
        notificationNodes = new ArrayList<HashMap<String, String>>();
        NodeList menuNodes = xmlRoot.getElementsByTagName("Menu");
        Log.d("mydebug", "initializeNotificationNodes-4");
        // Only the first Menu element is walked; with none, the field has no items.
        if (menuNodes.getLength() > 0) {
            collectNotificationNodes(menuNodes.item(0));
        }
        Log.d("mydebug", "notificationNodes.size() = " + notificationNodes.size());

        SelectField sf = new SelectField();
        sf.key = "notification_nodes";
        sf.labels = new HashMap<String, String>();
        sf.labels.put("zh", "接收通知項目");
        sf.labels.put("gb", "接收通知项目");
        sf.multiSelect = true;
        sf.items = new ArrayList<SelectField.SelectItem>();
        int notifiCount = notificationNodes.size();
        // Item labels use the node text for both zh and gb.
        for(int i=0; i<notifiCount; ++i) {
            HashMap<String,String> notiItem = notificationNodes.get(i);
            HashMap<String,String> labels = new HashMap<String, String>();
            labels.put("zh", notiItem.get("text"));
            labels.put("gb", notiItem.get("text"));
            sf.addItem(notiItem.get("id"), labels);
        }

        //Initial as checked
        for(int i=0; i<notifiCount; ++i) {
            // Relies on addItem appending one item per call in order, so item i here matches node
            // i.
            SelectField.SelectItem item = sf.items.get(i);
            item.selected = true;
        }

        // Mode 0 is MODE_PRIVATE; buildLanguageItem and saveSetting use the same file name.
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        if ( settings != null) {
            try {
                Set<String> multiValue = settings.getStringSet("notification_nodes", null);
                if ( multiValue != null) {
                    int itemCount = sf.items.size();
                    if (itemCount > 0) {
                        for (int i = 0; i < itemCount; ++i) {
                            SelectField.SelectItem item = sf.items.get(i);
                            if ( ! multiValue.contains(item.value)) {
                                item.selected = false;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // A value of another type under this key can make getStringSet throw; the field
                // then keeps every item selected.
                Log.e("mydebug", "ex = " + ex.getLocalizedMessage());
            }
        }

        return sf;
    }

    /**
     * Walks depth-first, parent before children, so topics keep document order. Only element
     * children are visited, which keeps the Element cast valid.
     */
    private static void collectNotificationNodes(Node node) {
        Element e = (Element)node;
        String notiFlag = e.getAttribute("receiveUpdateNotification");
        if (notiFlag != null) {
            // Under DOM a missing attribute reads as an empty string, which fails this test.
            if (notiFlag.equalsIgnoreCase("true")) {
                String text = e.getAttribute("text");
                String id = e.getAttribute("id");
                if (text != null && id != null) {
                    HashMap<String,String> map = new HashMap<String,String>();
                    map.put("id", id);
                    map.put("text", text);
                    notificationNodes.add(map);
                }
            }
        }

        NodeList children = node.getChildNodes();
        int childrenCount = children.getLength();
        for (int i=0; i<childrenCount; ++i) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                collectNotificationNodes(children.item(i));
            }
        }
    }

    /**
     * Only the codes zh and gb produce items; other entries in supports_languages are ignored.
     */
    private static SelectField buildLanguageItem() {
        SelectField sf = new SelectField();
        sf.key = "supports_languages";
        sf.labels = new HashMap<String, String>();
        sf.labels.put("zh", "語言");
        sf.labels.put("gb", "语言");
        sf.multiSelect = false;
        sf.items = new ArrayList<SelectField.SelectItem>();
        String[] supportsLang = context.getResources().getStringArray(AppResources.ArrayRes.supports_languages);
        for(int i=0,j=supportsLang.length; i<j; ++i) {
            if (supportsLang[i].equals("zh")) {
                HashMap<String,String> labels = new HashMap<String, String>();
                labels.put("zh", "正體中文");
                labels.put("gb", "正体中文");
                sf.addItem(supportsLang[i], labels);
            } else if (supportsLang[i].equals("gb")) {
                HashMap<String,String> labels = new HashMap<String, String>();
                labels.put("zh", "簡體中文");
                labels.put("gb", "简体中文");
                sf.addItem(supportsLang[i], labels);
            }
        }

        // -1 marks no match yet. A saved value that matches an item selects it, so the array {zh,
        // gb} with saved gb gives index 1. Otherwise the first item is chosen, and with no items
        // the index stays -1 and selectedValue is empty.
        sf.index = -1;
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        if ( settings != null) {
            String appLanguage = settings.getString("supports_languages", "");
            int itemCount = sf.items.size();
            if (appLanguage.length() > 0 && itemCount > 0) {
                for (int i = 0; i < itemCount; ++i) {
                    SelectField.SelectItem item = sf.items.get(i);
                    if (item.value.equals(appLanguage)) {
                        sf.index = i;
                        sf.selectedValue = appLanguage;
                        break;
                    }
                }
            }
        }

        if (sf.index == -1) {
            if (sf.items.size() > 0) {
                sf.index = 0;
                sf.selectedValue = sf.items.get(0).value;
            } else {
                sf.selectedValue = "";
            }
        }

        return sf;
    }

    /**
     * i is an index into settingItems, so init must have run. A multi-select field stores the set
     * of selected values, so saving with nothing selected reopens with every topic unselected. A
     * single-select field stores selectedValue as a string.
     */
    public static void saveSetting(int i) {
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        SharedPreferences.Editor editor = settings.edit();

        SelectField sf = settingItems.get(i);
        if ( sf.multiSelect) {
            Set<String> multiValues = new HashSet<String>();
            int itemCount = sf.items.size();
            for (int j = 0; j < itemCount; ++j) {
                SelectField.SelectItem item = sf.items.get(j);
                if (item.selected) {
                    multiValues.add(item.value);
                }
            }
            editor.putStringSet(sf.key, multiValues);
        } else {
            editor.putString(sf.key, sf.selectedValue);
        }
        // commit writes synchronously and blocks the calling thread until the write finishes.
        editor.commit();
    }
}
