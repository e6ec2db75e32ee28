/*
 * Shows books as rows of cover images, each row a horizontal strip of `columns` cells with the
 * cover above a book name. It has two modes: after setRows each SearchCriteria is one row with its
 * category title and its own cover list, while after setBooks the flat BookItem list is cut into
 * rows of `columns`. Rows win whenever both are set. Cell size comes from screen width in the
 * constructor and is worked out again with a smaller padding in setBooks. getView rebuilds every
 * cell on each bind. A cover is decoded from a matching file under the external-storage assets
 * folder when one exists, and otherwise fetched with ImageLoadTask.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.task.ImageLoadTask;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.gip.query.SearchCriteria;
import jaltetix.phone.utils.BookItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridListAdapter extends BundleAwareAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<SearchCriteria> rows;
	private List<BookItem> books;
	/**
	 * Cells per row. It divides the screen width and sets both how many cells getView builds and
	 * how getCoverPaths and getCount group books.
	 */
	private int columns = 3;							// 每列顯示的封面數量
	/**
	 * Horizontal gap per cell, split in half on each side of the cover, in pixels.
	 */
	private int padding;
	private int cellWidth;
	private int cellHeight;
	private View.OnClickListener clickListener;
	
	public GridListAdapter(Context context, int columns, View.OnClickListener clickListener) {		
		this.context = context;
		inflater = LayoutInflater.from(context);

		this.columns = columns;
		// Worked example for width 1080 and 3 columns: padding = 1080/100*6 = 64, cellWidth = 360
		// - 64 = 296, and cellHeight = 296/3*4 = 394, which gives a 3:4 portrait cover.
		int width = this.context.getResources().getDisplayMetrics().widthPixels;
		// INFO: Book Cover 的間距
		padding = (int) (width * 1d / 100 * 6);
		cellWidth = (int) (width * 1d / columns) - padding;
		cellHeight = (int) (cellWidth * 1d / 3 * 4);

		this.clickListener = clickListener;

	}

	public void setRows(List<SearchCriteria> rows) {
		this.rows = rows;
	}

	/**
	 * Calling this after the constructor swaps in 2% padding, so for width 1080 and 3 columns
	 * cells become 360 - 21 = 339 by 452. Rows still take precedence in every method if they were
	 * set too.
	 */
	public void setBooks(List<BookItem> books){
		this.books = books;
		int width = context.getResources().getDisplayMetrics().widthPixels;
		padding = (int) (width * 1d / 100 * 2);
		cellWidth = (int) (width * 1d / columns) - padding;
		cellHeight = (int) (cellWidth * 1d / 3 * 4);
		
		
	}
	public List<BookItem> getBooks(){
		return books;
	}

	@Override
	public int getCount() {
		// In book mode each list row holds `columns` books, so 7 books in 3 columns give ceil(7/3)
		// = 3 rows, the last one partly empty.
		if(rows!=null)
			return rows.size();
		else if (books!= null)
			return (int) Math.ceil((books.size() * 1d)/columns);
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// In book mode this returns the book at the raw index, not the row. getCoverPaths and
		// getRowTitle use it only to tell which mode is active.
		if(rows!=null)
			return rows.get(position);
		else if (books!= null)
			return books.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GridItemHolder itemHolder;

		if (convertView == null) {
			convertView = inflater.inflate(AppResources.LayoutRes.lp_template_book_reader, null);
			itemHolder = new GridItemHolder(
					(LinearLayout) convertView.findViewById(AppResources.IdRes.imageLayout),
					(TextView) convertView.findViewById(AppResources.IdRes.title),
					(ImageView) convertView.findViewById(AppResources.IdRes.more_icon));
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (GridItemHolder) convertView.getTag();
		}
		
		// Only SearchCriteria rows have a title, so book rows hide both the title and the icon
		// held in `cover`.
		if(getRowTitle(position).isEmpty()){
			// 沒有標題時隱藏標題與更多圖示
			itemHolder.title.setVisibility(View.GONE);
			itemHolder.cover.setVisibility(View.GONE);
		} else {
			itemHolder.title.setVisibility(View.VISIBLE);
			itemHolder.cover.setVisibility(View.VISIBLE);
		}
		itemHolder.title.setText(getRowTitle(position));

		// Book cover
		itemHolder.listLayout.removeAllViews();
		// Removing the old children and building new ImageViews means a load that finishes late
		// sets its bitmap on a view that is no longer in the row.
		int coverSize = getCoverPaths(position).size();
		// A full row of cells is always built, even when fewer covers exist. Cells past coverSize
		// get an empty path, so they show no image but still take up their width.
		final ImageView cover[]=new ImageView[columns];
		for (int column = 0; column < columns; column++) {
			// 圖片
			ViewGroup.LayoutParams params;
			cover[column] = new ImageView(context);
			final ImageView coverView = cover[column];
			// 距離一定空間
			cover[column].setPadding(padding / 2, 0, padding / 2, 0);
			// 依照 column 數 設定每個 cell 的大小
			params = new ViewGroup.LayoutParams(cellWidth, cellHeight);
			cover[column].setLayoutParams(params);

			// 設定影像
			String coverPath="";
			
			if(column < coverSize){
				coverPath = getCoverPaths(position).get(column);
			}
			
			// Only paths containing "/" are loaded. The local copy uses the part from the last
			// slash on, so "covers/b.jpg" maps to external storage + "/" + assetsFolder +
			// "/b.jpg".
			if (coverPath.length() > 0 && coverPath.indexOf("/") > -1) {
				// 優先從外部儲存空間尋找是否有cover圖片，有就直接使用
				final String path = Environment.getExternalStorageDirectory() + "/"
						+ AppConfig.assetsFolder
						+ coverPath.substring(coverPath.lastIndexOf("/"));
				final File file = new File(path);
				if (file.exists()) {	
					final int position_final = position;
					// Decodes the local file off the UI thread. Each position waits (position %
					// 10) * 50 ms first, so row 13 waits 150 ms, which spreads out decoding while
					// scrolling.
					Thread t = new Thread() {
						public void run() {
							// 依位置錯開讀取時間
							long sleepTime = ((position_final % 10) * 50);
							try {
								Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (file.exists()) {
								final Bitmap bitmap = BitmapFactory.decodeFile(path);
								if (bitmap != null) {
									// The bitmap has to be set from the main looper, because views
									// may only be touched on the UI thread.
									Handler hand = new Handler(context
											.getMainLooper());
									hand.post(new Runnable() {

										@Override
										public void run() {
											coverView.setImageBitmap(bitmap);
										}
									});
								}
							}
						}
					};
					t.start();
				} else {
					// No local copy yet, so the task gets the target file along with the remote
					// path. onLoaded sets the bitmap on this cell's new ImageView.
					final ImageLoadTask task = new ImageLoadTask(context, coverPath);
					task.setFile(file);
					task.addListener(new LoadCallback() {
						
						@Override
						public void onLoaded() {
							Bitmap bitmap = task.getBitmap();
							if (bitmap != null) {
								coverView.setImageBitmap(bitmap);
								
							}
						}
					});

					// From API 11 on, plain execute() runs tasks one at a time. The thread pool
					// lets the covers of a row load in parallel.
					if (Build.VERSION.SDK_INT < 11) {
						task.execute();
					} else {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

				}
			}
			TextView bookName = new TextView(context);
			bookName.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// findBookName matches the cover path against the books list, so SearchCriteria rows
			// only get a name when the same path also appears in books.
			bookName.setText(findBookName(coverPath));
			
			LinearLayout itemSet = new LinearLayout(context);
			itemSet.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			itemSet.setOrientation(LinearLayout.VERTICAL);
			itemSet.addView(cover[column], 0);
			itemSet.addView(bookName, 1);
			
			// The click listener finds the clicked book through the view tag, which holds its
			// cover path.
			if (clickListener != null) {
				itemSet.setOnClickListener(clickListener);
				// 設定 tag 給 OnClickListener
				itemSet.setTag(coverPath);
			}
			
			// Weight 1 on each cell shares any leftover row width evenly among the `columns`
			// cells.
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(cellWidth,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			itemParams.weight = 1;
			itemParams.gravity = Gravity.TOP;
			itemHolder.listLayout.addView(itemSet, column, itemParams);
		}
		
		return convertView;
	}
	/**
	 * 依封面路徑找書名，找不到時回傳 null
	 * @param cplwords
	 * @return
	 */
	private String findBookName(String cplwords){
		// Linear search that returns the title of the first book whose image equals the path. It
		// returns null when books is unset or nothing matches.
		String bookName = null;
		if(books!=null){
			for(BookItem book : books){
				if(book.getImage()!=null){
					if(book.getImage().equals(cplwords)){
						bookName = book.getTitle();
						break;
					}
				}
			}
		}
		return bookName;
	}
	
	/**
	 * Worked example in book mode: position 1 with 3 columns reads books 3 to 5 and stops early at
	 * the end of the list. Null or empty images are skipped, so later covers move left into
	 * earlier cells.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getCoverPaths(int position) {
		List<String> datas = new ArrayList<String>();
		Object item = getItem(position);
		if(item instanceof SearchCriteria){
			datas = ((SearchCriteria) item).getCoverImages();
		}
		else if(item instanceof BookItem){
			for(int nCurIndex=columns*position; nCurIndex<columns*(position+1);nCurIndex++){
				if(nCurIndex<books.size()){
					item= getItem(nCurIndex);
					if((((BookItem) item).getImage() != null)&&(!((BookItem)item).getImage().isEmpty())){
						datas.add(((BookItem) item).getImage());
					}
				}
				else
					break;
			}
		}
		
		return datas;
	}

	/**
	 * Returns the category name for SearchCriteria rows and "" in book mode. getView treats "" as
	 * meaning no header.
	 */
	private String getRowTitle(int position) {
		String rowTitle = "";
		
		Object item = getItem(position);
		if (item instanceof SearchCriteria) {
			rowTitle = ((SearchCriteria) item).getCatName();
		}
		
		return rowTitle;
	}

	/**
	 * Views looked up once per inflated row and kept in its tag. `cover` holds the more_icon view.
	 */
	public class GridItemHolder {
		LinearLayout listLayout;
		TextView title;
		ImageView cover;

		public GridItemHolder(LinearLayout listLayout, TextView title,
				ImageView cover) {
			super();
			this.listLayout = listLayout;
			this.title = title;
			this.cover = cover;
		}
	}

}
