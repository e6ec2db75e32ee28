/*
 * Settings screen that lists the shared SettingsHelper setting items, followed by extra entries
 * taken from string arrays. Tapping a setting opens a single or multiple choice dialog. Its OK
 * button stores the choice through SettingsHelper and then reacts to language or notification
 * changes. Tapping an extra entry of type cp opens a fragment inside this activity. The list
 * adapter is refreshed after either dialog button so the rows show the current values.
 */
package jaltetix.phone.targettype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapters.SettingListAdapter;
import jaltetix.phone.form.SelectField;
import jaltetix.phone.gcm.GCMServerUtilities;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.utils.SettingsHelper;

import java.util.List;

public class TargetTypeSetting extends AppCompatActivity 
{
  /**
   * Parallel arrays read from resources: entries at the same index form one extra row, and each id
   * has the form type:id. They are indexed by row position minus the number of setting items.
   */
  private String[] additionalNodeIds;
  private String[] additionalNodeTexts;
  
  private ListView listView;
  /**
   * Static reference to the current instance. onDestroy clears it only if it still points to this
   * instance, so an older instance being destroyed does not clear a newer one.
   */
  private static FragmentActivity activity;
  private Context context;
  public List<SelectField> targetTypes = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);   
    
    context = this;
    activity = this;
    
    this.setContentView(AppResources.LayoutRes.targettype_setting);
    
    // Customize the Action Bar
    ActionBar actionBar = this.getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle("設定");
    
    additionalNodeIds = context.getResources().getStringArray(AppResources.ArrayRes.setting_additional_node_id);
    additionalNodeTexts = context.getResources().getStringArray(AppResources.ArrayRes.setting_additional_node_text);

    this.setupList();
  }

  @Override
  protected void onDestroy()
  {
    if (activity == this)
      activity = null;
    super.onDestroy();
  }

  private void setupList()
  {
    listView = (ListView) findViewById(AppResources.IdRes.listView);
    
    final SettingListAdapter adapter = new SettingListAdapter(context);
    listView.setAdapter(adapter);
    
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
      {
        // Rows fall into two ranges: setting items first, then extra entries. For example, with 3
        // settings and 2 extras, position 4 maps to extra index 1, and positions past both ranges
        // do nothing.
        if (position < SettingsHelper.settingItems.size())
        {
          final SelectField item = SettingsHelper.settingItems.get(position);
          Log.d("mydebug", "is multiple:" + item.multiSelect);
          AlertDialog.Builder builder = new AlertDialog.Builder(TargetTypeSetting.this);
          builder.setTitle(item.getText());
          // 建立選項陣列
          final int count = item.items.size();
          final String[] itemText = new String[count];
          final boolean[] checkedItems = new boolean[count];
          // checked records each tick from the multi-choice listener. It is copied into the items
          // only when OK is pressed, so cancel leaves the items unchanged.
          final boolean[] checked = new boolean[count];
          // Saved so cancel can undo single-choice taps, which write item.index at once.
          final int originalIndex = item.index;
          // 將所有Item加入選項中
          for (int i = 0; i < count; i++)
          {
            itemText[i] = item.items.get(i).getText();
            checked[i] = checkedItems[i] = item.items.get(i).selected;
          }
          // 設定要顯示的項目，最後一個參數就是預設選項，索引從0算起，如果不需要預設為some item,則填入-1
          if (item.multiSelect)
          {
            builder.setMultiChoiceItems(itemText, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which, boolean x)
              {
                checked[which] = x;
              }
            });
          }
          else
          {
            builder.setSingleChoiceItems(itemText, item.index, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                SettingsHelper.settingItems.get(position).index = which;
              }
            });
          }
          // 設定按鍵，也可以不要
          builder.setPositiveButton(AppConfig.translate("OK"), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              // 這邊會有兩種模式可以選擇(multiSelect=false與multiSelect=true)要分開儲存
              SelectField item = SettingsHelper.settingItems.get(position);
              if (item.multiSelect)
              {
                for (int i = 0; i < count; i++)
                {
                  item.items.get(i).selected = checked[i];
                }
              }

              // selectedValue always follows index, even in multi-select mode, so index must be a
              // valid position in the item list.
              item.selectedValue = item.items.get(item.index).value;
              SettingsHelper.saveSetting(position);
              
              // After saving, a language change refreshes the current language and a
              // notification-node change calls GCMServerUtilities.sendFavoriteNodes; any other key
              // is only saved.
              if(item.key.equals("supports_languages"))
                AppConfig.currentLang = SettingsHelper.getSupportedLanguage();
              
              else if(item.key.equals("notification_nodes"))
              {
                Log.d("mydebug", "report notification nodes");
                GCMServerUtilities.sendFavoriteNodes(context);
              }

              adapter.notifyDataSetChanged();
            }
          });
          // 設定取消按鍵，也可以不要
          builder.setNegativeButton(AppConfig.translate("Cancel"), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              // 取消或暫不記錄新的設定值，請將index恢復成原本的setting值
              SelectField item = SettingsHelper.settingItems.get(position);
              // Multi-select needs no undo here, because its ticks were only kept in the local
              // array.
              if (!item.multiSelect)
                item.index = originalIndex;

              adapter.notifyDataSetChanged();
            }
          });
          // 顯示AlertDialog
          builder.show();
        }
        else if(position < SettingsHelper.settingItems.size() + additionalNodeIds.length) 
        {
          String idAndType = additionalNodeIds[position - SettingsHelper.settingItems.size()];
          String nodeTitle = additionalNodeTexts[position - SettingsHelper.settingItems.size()];
          
          Bundle args = new Bundle();
          
          String[] pairs = idAndType.split(":");
          
          // Entries without a colon are ignored. For example, cp:12 gives type cp and id 12, and
          // only the cp type opens a fragment.
          if(pairs.length >= 2)
          {
            args.putString("targetType", pairs[0]);
            args.putString("targetId", pairs[1]);
            
            if(pairs[0].equalsIgnoreCase("cp"))
            {
              FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
              TargetTypeFragment fragment = new TargetTypeFragment();
              fragment.setArguments(args);
              ft.replace(AppResources.IdRes.fragment_container, fragment);
              // Added to the back stack so pressing back returns to the settings list.
              ft.addToBackStack(null);
              ft.commit();
            }
          }
        }
      }
    });    
  }
}
