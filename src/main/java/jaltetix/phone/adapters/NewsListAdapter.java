/*
 * Renders RowItem news entries as rows showing a tab name and icon, a title, an optional division
 * name, and a month, day and weekday block parsed from the post date. Rows come from newsList,
 * which starts empty and is replaced by setNewsList. getView reuses inflated rows through a
 * NewsViewHolder stored as the view tag and forces every row to one seventh of the screen height.
 * A single Calendar instance is shared by all weekday lookups.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jaltetix.phone.branch.RowItem;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NewsListAdapter extends BaseAdapter {
	
	  private class NewsViewHolder{	  
		  TextView tabName;
		  TextView title;
		  TextView divisionName;
		  TextView month;
		  TextView day;
		  TextView week;
		  ImageView tabIcon;
		  ImageView moreIcon;
	  }
	  
	  /**
	   * Filled once by initTabIcons from the constructor; index 3 is the service-message icon, 2
	   * the learning icon, 1 the course icon and 0 the fallback.
	   */
	  private int[] tabIcons = new int[4];
	  //keys of the item map
	  private final String keyItemId="itemId";
	  private final String keyTitle="title";
	  private final String keySubtitle="subtitle";
	  private final String keyRightFooter="rightFooter";
	  private final String keyLeftFooter="leftFooter";
	  private final String keyCount="count";
	  private final String keyImage="image"; //標題前的圖
	  private final String keyTargetType="targetType"; //更多符號
	  private final String keyBackgroundImage="backgroundimage";
	  
      private Context context;
      private List<Map<String,Object>> items;
      private Bundle args;     
      private Map<Integer,Object> bundleItem;
      private LayoutInflater inflater;
      
      private String cellColor;
      private String cellImage;
      
      private List<RowItem>  newsList; 
      /**
       * Fixed row height in pixels, one seventh of the display height: a display 1920 pixels tall
       * gives 274.
       */
      private int rowHeight;
      
	  private Calendar calendar = Calendar.getInstance();
	  private String[] weekdayNames = new String[]{"日", "一", "二", "三", "四", "五", "六"};
	  
      /**
       * The month must be zero-based, as Calendar expects. DAY_OF_WEEK runs from 1 for Sunday to 7
       * for Saturday, so subtracting one indexes weekdayNames; a Sunday gives 週 and 日 on two
       * lines.
       */
      private String formatWeekDay(int year, int month, int day){
    	  calendar.set(year, month, day);
    	  return "週\n" + weekdayNames[calendar.get(Calendar.DAY_OF_WEEK)-1];
      }
      
      public NewsListAdapter(Context context ,
      List<Map<String, Object>> data,Bundle args){
             this.context=context;
             this.items=data;
             this.args=args;
             this.inflater=LayoutInflater.from(context);
             if(args != null){
            	 cellColor = args.getString(AppConfig.cellColorKey);
            	 cellImage = args.getString(AppConfig.cellImageTag);
            	 bundleItem = (Map<Integer,Object>) args.getSerializable("bundleItem");  	   	 	
             }
             
             DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
             rowHeight = displayMetrics.heightPixels / 7;          
             
             newsList = new ArrayList<RowItem>();
             
             initTabIcons();
      }
      
      /**
       * The list held so far is emptied before the new one is adopted, so a list passed earlier to
       * this method is cleared by the next call.
       */
      public void setNewsList(List<RowItem> newsList) {
    	  if(this.newsList != null){
    		  this.newsList.clear();
    	  }
    	  this.newsList = newsList;
      }
      
      private void initTabIcons(){
    	  tabIcons[0] = AppResources.DrawableRes.tpml_list_tab_activity_icon;
    	  tabIcons[1] = AppResources.DrawableRes.tpml_list_tab_course_icon;
    	  tabIcons[2] = AppResources.DrawableRes.tpml_list_tab_learning_icon;
    	  tabIcons[3] = AppResources.DrawableRes.tpml_list_tab_service_msg_icon;
      }
      
      /**
       * Uses an exact string match; any tab name other than the three listed falls back to
       * tabIcons[0].
       */
      private int tabIconFor(String tabName){
    	  if(tabName.equals("服務訊息"))
    	  {
    		  return tabIcons[3];
    	  }else if(tabName.equals("研習課程"))
    	  {
    		  return tabIcons[2];
    	  }else if(tabName.equals("講座"))
    	  {
    		  return tabIcons[1];
    	  }else{
    		  return tabIcons[0];
    	  }
      }
      
      @Override
      public int getCount() {
             // The row count comes from newsList, not from the map list given to the constructor.
             return newsList.size();   //傳回List數量
      }

      @Override
      public Object getItem(int position) {
      	return  this.getItemMap(position);   //傳回選定的Map物件
      }
      
	  public Map<String, Object> getItemMap(int position) {
		    return items.get(position);   //傳回選定的Map物件
	  }     
      
      @Override
      public long getItemId(int position) {
             return position;     //傳回選定項目的位置
      }
      
      /**
       * Returns the RowItem at a position, the same object getView binds there.
       */
      public RowItem getNews(int position){
    	  return newsList.get(position);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
             View layout;
             NewsViewHolder newsViewHolder;
             // Inflation and lookups run only for a new row; a recycled row returns its holder
             // from the tag.
             if (convertView == null){
            	 //將選取項目的LAYOUT放入VIEW,後來當作傳回值
            	 layout=inflater.inflate(AppResources.LayoutRes.lp_template_for_tpml2, null);
            	 //取選取項目每個物件的控制代碼
            	 
            	 newsViewHolder = new NewsViewHolder();                 
                 newsViewHolder.tabName = (TextView)layout.findViewById(AppResources.IdRes.tabNameTV);
                 newsViewHolder.title = (TextView)layout.findViewById(AppResources.IdRes.titleTV);
                 newsViewHolder.divisionName = (TextView)layout.findViewById(AppResources.IdRes.devisionNameTV);
                 
                 newsViewHolder.month = (TextView)layout.findViewById(AppResources.IdRes.month);
                 newsViewHolder.day = (TextView)layout.findViewById(AppResources.IdRes.day);
                 newsViewHolder.week = (TextView)layout.findViewById(AppResources.IdRes.week);
                 
                 newsViewHolder.tabIcon = (ImageView)layout.findViewById(AppResources.IdRes.tabIcon);
                 newsViewHolder.moreIcon = (ImageView)layout.findViewById(AppResources.IdRes.moreIcon);
                    
                 layout.setTag(newsViewHolder);             //傳回物件所使用的變數控制代碼        
             }else{
                    layout=convertView;                        //將選取項目的LAYOUT放入VIEW,後來當作傳回值
                    //把原instance的物件NewsViewHolder記錄下來, 在重新設定Item(參數)會用到
                    newsViewHolder = (NewsViewHolder) layout.getTag();
             }
             
             RowItem news = newsList.get(position);
             
             
             AppConfig.logIfEnabled("mydebug", "libraryNews.getPostDate() = " + news.getPostDate());
             
             //日期格式為 年/月/日
             String[] dateStr = news.getPostDate().split("/");
             
             newsViewHolder.tabName.setText(news.getTabName());
             
             newsViewHolder.tabIcon.setImageResource(tabIconFor(news.getTabName()));
             newsViewHolder.title.setText(news.getTitle());
             // The date must have three slash-separated numeric parts for year, month and day.
             // Fewer parts throw ArrayIndexOutOfBoundsException, and non-numeric parts throw
             // NumberFormatException when parsed.
             newsViewHolder.month.setText(dateStr[1] + "月");
             newsViewHolder.day.setText(dateStr[2]);
             
             // The month is shown as written but passed minus one, because Calendar months start
             // at 0.
             newsViewHolder.week.setText(formatWeekDay(Integer.parseInt(dateStr[0]), Integer.parseInt(dateStr[1]) - 1, Integer.parseInt(dateStr[2])));
             
             // The division row is looked up on each bind rather than cached in the holder, and it
             // is shown only for a non-empty division name.
             if(news.getDivisionName() != null && news.getDivisionName().length() != 0){
                 layout.findViewById(AppResources.IdRes.devisionNameLL).setVisibility(View.VISIBLE);
                 newsViewHolder.divisionName.setText(news.getDivisionName());
             }else{
            	 layout.findViewById(AppResources.IdRes.devisionNameLL).setVisibility(View.GONE);
             }

             newsViewHolder.moreIcon.setVisibility(View.GONE);
             // Layout params are replaced on every bind with full width and rowHeight.
             layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
                    
             return layout;            //傳回選取項目的View
      }

  }
