/*
 * Page fragment that renders one article: its title, its subtitle and a background image loaded
 * from an http URL, plus a button that opens the article's target. The article and the image size
 * are pushed in through setters before the view is created, not through arguments. With no
 * article, the page hides its progress bar and its text background image. The bitmap shown in the
 * background image is recycled when the fragment is destroyed.
 */
package jaltetix.phone.targettype;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.targettype.busstop.ListPageDao;

import java.util.Map;

public class ArticlePageFragment extends Fragment 
{
  private ListPageDao.Article article;
  private ViewGroup rootView;
  private int imageWidth, imageHeight;
  
  /**
   * Text sizes are in scaled pixels, the default unit of TextView.setTextSize(float), and are
   * applied only when the matching value exists.
   */
  private int titleSize = 15;
  private int subtitleSize = 12;
  private ImageView backgroundImage;
  
  @Override
  public void onDestroy()
  {    
    recycleImage();
    super.onDestroy();
  }

  /**
   * Frees the native pixel memory of the background bitmap. If the drawable is not a
   * BitmapDrawable, the cast throws; that exception is swallowed and the bitmap is left as it is.
   * The isRecycled check stops a second call, for example from both a caller and onDestroy, from
   * recycling the same bitmap twice.
   */
  public void recycleImage()
  {
    AppConfig.logIfEnabled("ArticlePageFragment", "recycleImageMemory()");
    if (backgroundImage != null && backgroundImage.getDrawable() != null)
    {
      try
      {
        Bitmap oldBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
        
        if (oldBitmap != null && !oldBitmap.isRecycled())
        {
          AppConfig.logIfEnabled("ArticlePageFragment", "recycle imageview bitmap");
          oldBitmap.recycle();
        }        
      }
      catch (Exception e)
      {
      }
    }
  }
  
  @Override
  public void setArguments(Bundle args)
  {
  }
  
  /**
   * Must be called before onCreateView, since the view is built from the article held at that
   * moment.
   */
  public void setArticle(ListPageDao.Article article)
  {
    this.article = article;    
  }
  
  public void setImageSize(int width, int height)
  {
    this.imageWidth = width;
    this.imageHeight = height;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.rootView = (ViewGroup)inflater.inflate(AppResources.LayoutRes.article_page_segment, container, false);
    
    if (article == null)
    {
      ProgressBar progressBar = (ProgressBar) rootView.findViewById(AppResources.IdRes.progress_bar);
      progressBar.setVisibility(View.GONE);
      
      ImageView imageView = (ImageView) rootView.findViewById(AppResources.IdRes.img_text_bg);
      imageView.setVisibility(View.GONE);
    }
    else
    {
      TextView txt_title = (TextView)rootView.findViewById(AppResources.IdRes.txt_title);
      TextView txt_subtitle = (TextView)rootView.findViewById(AppResources.IdRes.txt_subtitle);
      
      // A missing key leaves the layout's own text and text size in place.
      if(article.values.get("title") != null)
      {
        txt_title.setText(article.values.get("title"));
        txt_title.setTextSize(titleSize);
      }
      
      if(article.values.get("subtitle") != null)
      {
        txt_subtitle.setText(article.values.get("subtitle"));
        txt_subtitle.setTextSize(subtitleSize);
      }      
      
      String imageUrl = article.values.get("image");
      // Only values starting with http are loaded. A relative or absent image value leaves the
      // background and its progress bar as the layout defines them.
      if(imageUrl != null && imageUrl.startsWith("http"))
      {
        this.backgroundImage = (ImageView)rootView.findViewById(AppResources.IdRes.img_article_background);
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(AppResources.IdRes.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        
        AppConfig.logIfEnabled("ArticlePageFragment", "width = "+imageWidth+", height = "+imageHeight);
        AppConfig.loadImage(getActivity(), imageUrl, backgroundImage, progressBar);
      }
      
      // Copied into a final local so the click listener can read it.
      final String targetId = article.targetId;
      Button gotoBtn = (Button)rootView.findViewById(AppResources.IdRes.btn_goto_target);
      gotoBtn.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Bundle args = new Bundle();
          args.putString("targetType", "cp");
          args.putString("targetId", targetId); 
          
          // Every article value is copied into the navigation arguments after the two fixed
          // entries. A value key named targetType or targetId therefore overwrites what was set
          // above.
          for(Map.Entry<String, String> entry : article.values.entrySet())
          {
            args.putString(entry.getKey().toString(), entry.getValue().toString());
          }
          
          AppConfig.navigateToTarget(ArticlePageFragment.this.getActivity(), args, 0);
        }        
      });
    }
    
    return this.rootView;
  }  
}
