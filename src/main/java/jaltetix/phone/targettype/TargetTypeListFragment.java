/*
 * Lists targets as a three-column grid, either as category tiles or as items filtered from the
 * parsed article data, and opens filtered sub-targets from it. onCreate reads the search switch,
 * the hint and a filter made of an attribute, a value and a like-flag. setupListView picks
 * category mode, where a click opens a new target whose arguments carry an exact CatCode filter,
 * or item mode, where buildItems applies the filter and a tile click opens the item's URL with an
 * ACTION_VIEW intent. When local search is enabled, a search opens a new target with a substring
 * filter on the title attribute. Filters pass between fragment instances only through copied
 * argument Bundles.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jaltetix.phone.adapters.GridListAdapter;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.gip.query.SearchCriteria;
import jaltetix.phone.parser.ColumnHomeHandler;
import jaltetix.phone.search.SearchCallback;
import jaltetix.phone.utils.BookItem;

public class TargetTypeListFragment extends TargetTypeFragment2 {
	
	private String enableLocalSearch;
	private String searchHint;
	private int gridColumns;
	private ListView listView;
    private GridListAdapter adapter;
    /**
     * These keys are written by the click and search handlers and read back in onCreate of the
     * fragment they open.
     */
    private final String filterAttrKey = "FILTER_ATTR";
    private final String filterValueKey = "FILTER_VALUE";
    private final String filterIsLikeKey = "FILTER_IS_LIKE";
    private String filterAttr;
    private String filterValue;
    /**
     * getBoolean returns false for an absent key, so exact matching is the default.
     */
    private boolean filterIsLike = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only the exact string "true" turns the search bar on; null or any other value leaves it
		// off.
		enableLocalSearch = this.getArguments().getString(AppConfig.enableLocalSearchKey); //控制是否需要搜尋功能
    	searchHint = this.getArguments().getString(AppConfig.searchHintKey); //搜尋提示
    	filterAttr = this.getArguments().getString(filterAttrKey);
    	filterValue = this.getArguments().getString(filterValueKey);
    	filterIsLike = this.getArguments().getBoolean(filterIsLikeKey);
	}

	@Override
	protected void initConfigParser() {
		// The category list and both article lists read by setupListView and buildItems come from
		// this parser.
		configParser = new ColumnHomeHandler();
	}

	@Override
	protected void setupListView() {
		// A column count of 3 is passed to both adapter variants below.
		listView = (ListView)this.rootView.findViewById(AppResources.IdRes.listView); 
		
		//每列欄數
        gridColumns = 3;
        
        //分類
        if (this.showCategoryList) {
        	// No click listener is given to the category adapter; clicks are handled by the
        	// ListView item listener instead.
        	adapter = new GridListAdapter(getActivity(), gridColumns, null);
        	adapter.setRows(configParser.getCatItems());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                    {
                        SearchCriteria searchCriteria = (SearchCriteria) configParser.getCatItems().get(position);
                        // Copying the current arguments carries the other keys over, while the
                        // filter keys below overwrite theirs.
                        Bundle arguments = new Bundle(TargetTypeListFragment.this.arguments);
                        arguments.putSerializable(AppConfig.textKey, searchCriteria.getCatName()); //target title
                        arguments.putBoolean("COME_FROM_CAT", true);
                        // A category click opens a new target with an exact-match filter: CatCode
                        // must equal the category's catCode.
                        arguments.putString(filterValueKey, searchCriteria.getCatCode());                        
                        arguments.putString(filterAttrKey, "CatCode");                        
                        arguments.putBoolean(filterIsLikeKey, false);  
                        //disable search widget
                        arguments.putString(AppConfig.enableLocalSearchKey, "false");
                        // In updatable mode the child target gets a null update mode instead of
                        // inheriting "updatable".
                        if (updateMode != null  && updateMode.equals("updatable")) {
    		        		arguments.putString(AppConfig.updateModeKey, null);
    		        	}
                        AppConfig.navigateToTarget(getActivity(), arguments, 0);
                    }
                }
            );
        } else {
        	adapter = new GridListAdapter(getActivity(), gridColumns, itemClickListener);
            // Without a filter attribute and value this list is empty, so the grid shows nothing.
            adapter.setBooks(buildItems(filterAttr, filterValue, filterIsLike));
            listView.setAdapter(adapter);
        }
        
        if (searchBar != null) {
        	// The bar shows the active filter value, such as the word that produced this instance.
        	searchBar.setSearchWord(filterValue);
            searchBar.restoreSearchWord();
            searchBar.invalidate();
        }
		
	}

	/**
	 * Walks getArticles by index and keeps a row when its filter attribute equals the value, or,
	 * in like mode, contains it. With attribute "title", value "park" and like mode, "City park"
	 * matches; exact mode with "CatCode" and "A1" matches only "A1". Type and URL come from
	 * getArticleList at the same index, so the two lists must be parallel.
	 */
	private List<BookItem> buildItems(String filterAttr2, String filterValue2, boolean filterIsLike2) {
		
		List<BookItem> r = new ArrayList<BookItem>();
        Map<String, String> targetRow;
        Map<String, Object> targetRow2;
        BookItem book;
        
        if (filterAttr2 == null || filterValue2 == null) {
        	return r;
        }
        
        for(int i = 0; i < configParser.getArticles().size(); i++)
        {
        	targetRow2 = (Map<String, Object>) configParser.getArticles().get(i);
        	//判斷欄位為filterValue2
        	if (
        		!filterIsLike2 && targetRow2.get(filterAttr2).equals(filterValue2) ||
        		filterIsLike2 && targetRow2.get(filterAttr2).toString().indexOf(filterValue2) > -1) {
        		targetRow = (Map<String, String>) configParser.getArticleList().get(i);
	            book = new BookItem();
	            // catCode is the inherited field, so every item is tagged with the current
	            // category.
	            book.setCatCode(catCode);
	            book.setTargetType(targetRow.get("targetType").toString());
	            book.setTargetUrl(targetRow.get("targetUrl").toString());
	            book.setTitle(targetRow2.get("title").toString());
	            book.setImage(targetRow2.get("image").toString());
	            r.add(book);
        	}
        }
		
        return r;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The superclass builds the view first; the search bar is added only afterwards, when
		// enabled.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
			
		//設定搜尋 bar
		if (enableLocalSearch != null && enableLocalSearch.equals("true")) {		        
			setupSearchBar(searchHint, new SearchCallback() {
	    		@Override
	    		public void onSearch(String word) {
	    			// A search keeps the title and the search bar and filters "title" by
	    			// substring, so typing "tea" lists targets whose title contains "tea".
	    			Bundle arguments = new Bundle(TargetTypeListFragment.this.arguments);
	    			arguments.putSerializable(AppConfig.textKey, title);
	    			arguments.putString(AppConfig.enableLocalSearchKey, "true");
	    			arguments.putBoolean("COME_FROM_CAT", true);
	    			arguments.putBoolean(filterIsLikeKey, true);
	    			arguments.putString(filterValueKey, word);
	    			arguments.putString(filterAttrKey, "title");
	                if (updateMode != null && updateMode.equals("updatable")) {
	            		arguments.putString(AppConfig.updateModeKey, null);
	            	}
	                AppConfig.navigateToTarget(getActivity(), arguments, 0);
	    		}
	    	}
			);		        	
		}
		
		return rootView;
	}

	/**
	 * Used only by the item-mode adapter; it matches the clicked view's tag against each book's
	 * image.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	//若有二層分類則不動作
    		if (showCategoryList)
    			return;    		
        	
        	// The tag is cast to String, so the adapter must set a String tag on each tile.
        	String targetCode = (String) v.getTag();
        	BookItem item = null;
    		
    		if (adapter.getBooks() != null) {
		        for (Iterator it = adapter.getBooks().iterator(); it.hasNext();)
		        {
		            item = (BookItem) it.next();
		            // The view tag is the cover path, so the first book with that cover opens in
		            // the browser.
		            if (item.getImage() != null && item.getImage().equals(targetCode)) {
		            	// Only the first matching book is opened, by whichever app handles
		            	// ACTION_VIEW for its URL.
		            	Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(item.getTargetUrl()));
		            	getActivity().startActivity(intent);
		            	return;
		            }	            	
		        }    		
    		}
        }
    };

}
