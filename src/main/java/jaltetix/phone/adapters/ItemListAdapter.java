/*
 * Binds a list of item maps into a fixed row layout holding a color strip, number, title image,
 * title, subtitle, two footers, a count bubble and a more icon. getView reuses recycled rows
 * through an ItemViewHolder kept as the view tag. It applies a pressed-state background built from
 * the cell color and image read from the Bundle, then fills each view from its map key, hiding any
 * view whose value is absent or empty. A non-empty background image key switches the row to that
 * image and hides the strip and the more icon.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;

import java.util.List;
import java.util.Map;

public class ItemListAdapter extends BaseAdapter {
	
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
      private Map<String,Map<String, String>> styleMap;
      private LayoutInflater inflater;
      
      /**
       * Both stay null when the constructor receives no Bundle; they are passed to
       * createTintedStateDrawable on every bind.
       */
      private String cellColor;
      private String cellImage;
      
      public ItemListAdapter(Context context ,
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
      }
      
      @Override
      public int getCount() {
             return items.size();   //傳回List數量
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

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
             View layout;
             ItemViewHolder itemViewHolder;
             // Inflation and the eleven findViewById lookups happen only for a new row; recycled
             // rows get the same holder back from the tag.
             if (convertView == null){
                    //將選取項目的LAYOUT放入VIEW,後來當作傳回值
                    layout=inflater.inflate(AppResources.LayoutRes.lp_template_for_tmpl, null);
                    //取選取項目每個物件的控制代碼
                    itemViewHolder = new ItemViewHolder(
            	    (LinearLayout)layout.findViewById(AppResources.IdRes.itemLayout),
            	    (RelativeLayout)layout.findViewById(AppResources.IdRes.listItem),
            	    (ImageView)layout.findViewById(AppResources.IdRes.frontItemColorImg),
            	    (TextView)layout.findViewById(AppResources.IdRes.numberTextView),
            	    (ImageView)layout.findViewById(AppResources.IdRes.frontTitleImg),
            	    (TextView)layout.findViewById(AppResources.IdRes.title),
            	    (TextView)layout.findViewById(AppResources.IdRes.subtitle),
            	    (TextView)layout.findViewById(AppResources.IdRes.leftFooterTextView),
            	    (TextView)layout.findViewById(AppResources.IdRes.rightFooterTextView),
            	    (TextView)layout.findViewById(AppResources.IdRes.bubble),
            	    (ImageView)layout.findViewById(AppResources.IdRes.more_icon)
                    );
                    layout.setTag(itemViewHolder);             //傳回物件所使用的變數控制代碼        
             }else{
                    layout=convertView;                        //將選取項目的LAYOUT放入VIEW,後來當作傳回值
                    //把原instance的物件ItemViewHolder記錄下來, 在重新設定Item(參數)會用到
                    itemViewHolder = (ItemViewHolder) layout.getTag();
             }
             
             //設定按壓後,該項目背景的色彩框
             
             StateListDrawable mixedDrawable = AppConfig.createTintedStateDrawable(context, cellImage, cellColor);
             // The same drawable instance is set on both the outer layout and the inner item.
             itemViewHolder.itemLayout.setBackgroundDrawable(mixedDrawable);
             itemViewHolder.listItem.setBackgroundDrawable(mixedDrawable);
         
             
             //取得Data放在position位置的Map物件
             Map<String, Object> data = getItemMap(position);
             
             // If any binding step throws NullPointerException, the rest is skipped, a log line is
             // written, and the partly bound row is still returned.
             try{
            	 //依序將Map內的每個欄位資料放入相對應的TextView或ImageView內
            	bindText(itemViewHolder.numberView, keyItemId, data);
	       		bindText(itemViewHolder.title, keyTitle, data);
	       		bindText(itemViewHolder.subtitle, keySubtitle, data);
	       		bindText(itemViewHolder.leftFooter, keyLeftFooter, data);
	       		bindText(itemViewHolder.rightFooter, keyRightFooter, data);
	       		bindText(itemViewHolder.bubble, keyCount, data);
	       		
	       		int color = context.getResources().getColor(AppResources.ColorRes.lp_left_color1);
	       		int color2 = context.getResources().getColor(AppResources.ColorRes.lp_left_color2);
	       	 
	       		// An int of -1 is 0xFFFFFFFF, which is opaque white, so a white lp_left_color1
	       		// hides the strip.
	       		if(color == -1){
	       			itemViewHolder.colorImage.setVisibility(View.INVISIBLE);
	       		}else{
	       			itemViewHolder.colorImage.setVisibility(View.VISIBLE);
	       			// Even positions take lp_left_color2 and odd ones lp_left_color1, so rows 0, 1
	       			// and 2 show color2, color1 and color2.
	       			if(position %2 == 0){
	       				itemViewHolder.colorImage.setBackgroundColor(color2);
	       			}else{
	       				itemViewHolder.colorImage.setBackgroundColor(color);
	       			}
	       		}
	       		
	       		bindImage(itemViewHolder.titleImage, keyImage, data);
	       		bindImage(itemViewHolder.moreIcon, keyTargetType, data);
             
	       		
				String customBg = (String) data.get(keyBackgroundImage);
				
				// A custom background replaces the pressed-state drawable: the inner item's
				// background is cleared and the more icon and strip are hidden. The loaded image
				// is set on the outer layout only when loading returns a drawable.
				if(customBg != null && customBg.length()>0){
					itemViewHolder.listItem.setBackgroundDrawable(null);
					itemViewHolder.moreIcon.setVisibility(View.INVISIBLE);
					itemViewHolder.colorImage.setVisibility(View.INVISIBLE);

					Drawable bg = AppConfig.loadDrawable(context, customBg);
					if(bg != null){
						itemViewHolder.itemLayout.setBackgroundDrawable(bg);
					}
				}
             }catch (NullPointerException e){
            	 AppConfig.logIfEnabled("more_icon", "listItems少了某些資訊");
             }
                    
             return layout;            //傳回選取項目的View
      }

      //設定選取項目的圖片
      private void bindImage(ImageView view, String field, Map<String, Object> data) {
      	// The map value is read as a drawable name for loadDrawable. The view starts hidden,
      	// becomes visible for a non-empty value, and is hidden again if loading throws.
      	Object o = data.get(field);
      	view.setVisibility(View.GONE);
          //如果不是null設為可視，
      	if(o!=null && !o.toString().equals("")) {
      		view.setVisibility(View.VISIBLE);
      		//把設定的圖片載入
      		try{
      			Drawable d = AppConfig.loadDrawable(context, o.toString());
      			if(d!=null){
      				view.setImageDrawable(d);
      			}	           
      		}catch(Exception e){
      			//載入失敗時隱藏
      			view.setVisibility(View.GONE);
      		}
      	}
      }

      //設定該TextView內所使用的字型和大小,顏色
      private void bindText(TextView view, String field, Map<String, Object> data) {
			// Text is cleared and the view hidden first, so a recycled row never keeps a previous
			// item's text; applyStyle relies on that empty text when it appends.
			Object o = data.get(field);
			view.setText("");                          //將Text清空
			view.setVisibility(View.GONE);           //將Text設為不可視
			
			//如果field內容不是null的話,才處理(設定字型及大小)
			if (o != null) {
				String text = o.toString();
				
				//O.toString內容不是空字串
				if (!text.equals("")) {
					applyStyle(field, view, text);
					
					//count 欄位以圓角背景顯示,數量大於0時改為黃底黑字
					if(keyCount.equals(field)){
						// The count bubble gets white text on a gray rounded background with a 10
						// px corner radius, at a size in sp taken from the lib_list_count integer
						// resource.
						view.setGravity(Gravity.CENTER);
						view.setVisibility(View.VISIBLE);
						view.setTextColor(Color.WHITE);
						view.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(AppResources.DimenRes.lib_list_count));
						
						GradientDrawable layer = new GradientDrawable();
						layer.setCornerRadius(10.f);
						layer.setColor(Color.GRAY);
						
						// Only a whole number above zero turns the bubble yellow with black text;
						// "3" does, while "0", "-2" or "abc" stay gray.
						boolean positive = false;
						try{
							positive = Integer.parseInt(text) > 0;
						}catch(NumberFormatException e){
							positive = false;
						}
						if(positive){
							layer.setColor(Color.YELLOW);
							view.setTextColor(Color.BLACK);
						}
						view.setBackgroundDrawable(layer);
					}
				}
			}
	}
      
      /**
       * Sets an optional color and prefix from styleMap's entry for the field, then appends the
       * value to whatever text the view holds and shows it.
       */
      private void applyStyle(String field, TextView view, String text){
    	  //styleMap內有該欄位的設定時,套用文字顏色及前綴
    	  String textColor;
    	  String prefix;
    	  if(styleMap != null){
    		  if( styleMap.get(field) != null){
    			  Map<String, String> css = styleMap.get(field);
    			  
    			  textColor = css.get("textcolor");
    			  prefix = css.get("prefix");
    			  
    			  if(textColor != null && textColor.length() > 0){
    				  view.setTextColor(Color.parseColor(textColor));
    			  }
    			  
    			  // With prefix "No." and text "5", the view ends up showing "No.5". A color
    			  // string must be one Color.parseColor accepts, or it throws
    			  // IllegalArgumentException.
    			  if(prefix != null && prefix.length() > 0){
    				  view.setText(prefix);
    			  }
    		  }
    	  }
    	  
    	  //設定text的內容及顯示
    	  view.setText(view.getText() + text);
    	  view.setVisibility(View.VISIBLE);
      }
      
      /**
       * Caches the views found in one inflated row so that rebinding skips findViewById.
       */
      public class ItemViewHolder{

	  	  LinearLayout itemLayout;
	  	  RelativeLayout listItem;
		  ImageView colorImage;
		  TextView numberView;
		  ImageView titleImage;
		  TextView title;
		  TextView subtitle;
		  TextView leftFooter;
		  TextView rightFooter;
		  TextView bubble;
		  ImageView moreIcon;
		
		  /**
		   * Arguments are assigned in the order getView passes the lookups, so reordering either
		   * side mislabels the views.
		   */
		  public ItemViewHolder(LinearLayout itemLayout, RelativeLayout listItem, ImageView ci, TextView nv, ImageView ti, TextView t, TextView sub, TextView left, TextView rght, TextView b, ImageView m){
		  this.itemLayout = itemLayout;
	  	  this.listItem = listItem;
  		  this.colorImage = ci;
		  this.numberView = nv;
		  this.titleImage = ti;
		  this.title = t;
		  this.subtitle = sub;
		  this.leftFooter = left;
		  this.rightFooter = rght;
		  this.bubble = b;
		  this.moreIcon = m;
		  }
	  }
}
