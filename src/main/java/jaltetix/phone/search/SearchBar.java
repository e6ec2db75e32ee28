/*
 * Compound search widget that ties together an edit text, a search button and a clear button, and
 * passes the trimmed query to a SearchCallback. bindViews must run after the child views exist and
 * before hideKeyboard, submitSearch, restoreSearchWord or setHint, since those use the views it
 * finds. setSearchStrategy must be called before a search is submitted. searchWord keeps the last
 * submitted or externally set query so a back press can put it back in the field.
 */
package jaltetix.phone.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import jaltetix.phone.guide.AppResources;

public class SearchBar extends RelativeLayout
{
  private Context context;
  private SearcEditText editText;
  
  private SearchCallback searchStrategy;

  private Button clearButton;
  private Button searchButton;
  
  /**
   * Starts empty, so restoreSearchWord clears the field when nothing has been submitted yet.
   */
  private String searchWord = "";
  
  public SearchBar(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
  }
  
  public void bindViews()
  {
    editText = (SearcEditText)this.findViewById(AppResources.IdRes.searchEditText);
    editText.setSearchBar(this);
    
    searchButton = (Button)this.findViewById(AppResources.IdRes.searchIconBtn);
    searchButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        submitSearch();
      }
    });
    
    clearButton = (Button)this.findViewById(AppResources.IdRes.cancelSearchIconBtn);
    clearButton.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Clearing and then submitting runs the callback with an empty string, rather than only
        // emptying the field.
        editText.setText("");
        submitSearch();
      }
    });
    
    clearButton.setVisibility(View.GONE);
    
    editText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
      
      @Override
      public void afterTextChanged(Editable s)
      {
        // Shows clear only while text is present; hideKeyboard hides it again even when text
        // remains.
        clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
      }
    });
  }
  
  public void hideKeyboard()
  {
    clearButton.setVisibility(View.GONE);
    editText.clearFocus();    
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
  }
  
  public void submitSearch()
  {
    // Trimmed, so "  bus " is both submitted and stored as "bus", and a blank field submits an
    // empty string.
    searchWord = editText.getText().toString().trim();
    hideKeyboard();
    searchStrategy.onSearch(searchWord);
  }
  
  public void setSearchWord(String word)
  {
    searchWord = word;
  }
  
  public void restoreSearchWord()
  {
    editText.setText(searchWord);
    this.hideKeyboard();
  }
  
  public void setSearchStrategy(SearchCallback strategy)
  {
    this.searchStrategy = strategy;
  }
  
  public void setHint(String hint)
  {
    this.editText.setHint(hint);
  }
}
