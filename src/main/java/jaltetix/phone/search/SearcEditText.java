/*
 * Search field that turns keyboard actions into calls on its attached SearchBar. A search or enter
 * action submits, a done action hides the keyboard, and back pressed before the IME sees it
 * restores the last submitted word. setSearchBar links the two; until it is called, editor actions
 * are still reported handled but nothing is forwarded.
 */
package jaltetix.phone.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class SearcEditText extends EditText
{
  private SearchBar searchBar;
  
  public SearcEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    
    addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {        
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }
      
      @Override
      public void afterTextChanged(Editable s)
      {        
      }
    });
    
    
    setOnEditorActionListener(new OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        boolean handled = false;
        // IME_NULL is the action id reported for a hardware enter key, so pressing enter submits
        // just like the search key.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) 
        {
          if(searchBar != null)
            searchBar.submitSearch();            
          
          handled = true;
        }
        if (actionId == EditorInfo.IME_ACTION_DONE) 
        {
          if(searchBar != null)
            searchBar.hideKeyboard();
          
          handled = true;
        }
        return handled;
      }
    });    
  }
  
  public void setSearchBar(SearchBar searchBar)
  {
    this.searchBar = searchBar;
  }
    
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) 
  {
    boolean handled = false;
    // Back is caught here, before the soft keyboard would consume it. Text that was typed but not
    // submitted is replaced by the saved search word, and returning true keeps the key from going
    // further.
    if(searchBar != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
    {
      searchBar.restoreSearchWord();
      handled = true;
    } 
    else
      handled = super.dispatchKeyEvent(event);
    return handled;
  }   
}
