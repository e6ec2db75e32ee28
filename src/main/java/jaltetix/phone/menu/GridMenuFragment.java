package jaltetix.phone.menu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.IconXmlLoader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lays out the node's element children as a three-column grid of icon and label, placed with
 * absolute margins in a RelativeLayout.
 */
public class GridMenuFragment extends Fragment {

	private Node menuNode;
	private int unusedIndex = 0;
	private String dialNumber;
	private DialogInterface.OnClickListener dialListener; 

	/**
	 * Framework re-creation uses this constructor. It sets dialListener, and onCreateView finds
	 * menuNode again by the page index in the arguments.
	 */
	public GridMenuFragment() {
		this(null);
	}
	
	@SuppressLint("ValidFragment")
	public GridMenuFragment(Node node) {
		menuNode = node;
		this.setRetainInstance(false);		
		
		dialListener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {		
				
				switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked	
		            String telStr = "tel:"+dialNumber.replace("#", ",").replace("-", "");
					// ACTION_CALL places the call without the dialer and needs the CALL_PHONE
					// permission.
					Intent intent1 = new Intent(Intent.ACTION_CALL,Uri.parse(telStr));
					getActivity().startActivity(intent1);

					Log.i("mydebug", "打電話到" + dialNumber);

		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	//Do nothing
		            break;
		        }	
			}
		};
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(AppResources.LayoutRes.mp_frame_container, container, false);

		Log.d("mydebug", "ScreenSlidePageFragment onCreateView");

		if (menuNode == null) {
			menuNode = IconXmlLoader.getInstance().loadXml(getActivity()).getElementsByTagName("Page").item(getArguments().getInt("page"));
		}
		final NodeList myNodes = menuNode.getChildNodes();
		int gridRowCount = 0;
		int gridColCount = 3;
		// min1 is the cell size in pixels, for example 720 / 3 = 240.
		int min1 = AppConfig.screenWidth / gridColCount; 
		double density = this.getResources().getDisplayMetrics().density;
		
		Log.i("mydebug", "gridCellWidth = " + min1 + ", density = " + density);
		
		// The top padding is a fifth of a cell: 240 gives 48.
		int paddingSlide = (int)(min1/5.0);
		
		final RelativeLayout container2 = (RelativeLayout)rootView.findViewById(AppResources.IdRes.menuItemContainer);

		for (int nodeIndex = 0, gridColIndex = 0; nodeIndex < myNodes.getLength(); nodeIndex++) {

			final Node n = myNodes.item(nodeIndex);

			if (n.getNodeType() == 1) { //1 = Node.ELEMENT_NODE

				// A new row starts after every three elements. A failed icon still counts, because
				// gridColIndex increases after the label.
				if(gridColIndex > 0 && gridColIndex%3 == 0) gridRowCount++;

				Element e = (Element) n;

				String text = e.getAttribute("text");
				String imagePath = e.getAttribute("icon");

				// Example: row 1 with min1 240 gives 240 + 48 = 288.
				int imageVeryTop = gridRowCount * min1 + paddingSlide; //每個slide動態加上的padding
				if(imagePath.length() > 0) {

					ImageButton biv = new ImageButton(getActivity());
					int imageWidth = 0;
					int imageHeight = 0;
					try {							
						Drawable dr2 = AppConfig.loadDrawable(getActivity(), imagePath);														
						// Only BitmapDrawable works; any other type throws and is caught below, so
						// the cell gets only its label.
						BitmapDrawable bmdr = (BitmapDrawable)dr2;							
						imageWidth = bmdr.getBitmap().getWidth();
						imageHeight = bmdr.getBitmap().getHeight();
						
						biv.setBackgroundDrawable(dr2);

						// create the layout params that will be used to define how your
						// button will be displayed
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);	


						// Width is clamped to between 0.4 and 0.7 of a cell, keeping the aspect
						// ratio. With min1 240 and density 2, a 400x300 bitmap gives 200 > 168, so
						// it becomes 168x126.
						if(imageWidth/density > min1 * 0.7) {
							double img2width = min1 * 0.7;
							double img2height = imageHeight*(img2width/(imageWidth * 1.0)); 
							params.width = (int) img2width;
							params.height = (int) img2height;		
							imageWidth = (int) img2width;
							imageHeight = (int) img2height;
						} else if(imageWidth/density < min1 * 0.4){
							double img2width = min1 * 0.60;
							double img2height = imageHeight*(img2width/(imageWidth * 1.0));
							params.width = (int) img2width;
							params.height = (int) img2height;
							imageWidth = (int) img2width;
							imageHeight = (int) img2height;
						} else {
							params.width = imageWidth;
							params.height = imageHeight;
						}
						params.topMargin = imageVeryTop;
						// Centres the image in its column; column 1 with width 168 gives 240 + 36
						// = 276.
						params.leftMargin = (int) ((gridColIndex%gridColCount) * min1) + (min1 - imageWidth)/2;						
						biv.setLayoutParams(params);
						biv.setScaleType(ImageView.ScaleType.FIT_XY);
						// The listener reads the element back from the tag.
						biv.setTag(e);


						biv.setOnClickListener(new View.OnClickListener() {	
							@Override
							public void onClick(View v) {						
								Element ele1 = (Element) v.getTag();
								// A "tel" target, in any case, asks before dialing. dialNumber is
								// kept in a field so dialListener can read it.
								if(ele1.getAttribute(AppConfig.targetTypeKey) != null && ele1.getAttribute(AppConfig.targetTypeKey).equalsIgnoreCase("tel")) {
									if(ele1.getAttribute(AppConfig.targetTelKey) != null){
										Log.d("mydebug", "dial "+ele1.getAttribute(AppConfig.targetTelKey));

										dialNumber = ele1.getAttribute(AppConfig.targetTelKey);

										new AlertDialog.Builder(getActivity())
										.setMessage("確定要撥打電話到" + dialNumber + "嗎？")
										.setPositiveButton("是", dialListener)
										.setNegativeButton("否", dialListener)
										.show();						

									}
								} else {
									Log.d("mydebug", "press text = " + ele1.getAttribute(AppConfig.textKey));
									Log.d("mydebug", "element childnodes count = " + ele1.getChildNodes().getLength());
									Bundle b1 = new Bundle();
									b1 = AppConfig.copyElementAttributes(b1, ele1);									
									AppConfig.navigateToTarget(getActivity(), b1, 0);
								}
							}
						});			

						container2.addView(biv);

						// The label goes 10 px below the image. On failure this line is skipped,
						// so the label sits at the row top.
						imageVeryTop += imageHeight + 10;

					} catch(Exception ex) {
						Log.e("mydebug", "error when iconPath = " + imagePath); 
					}
				} 
				TextView gridText = new TextView(getActivity());
				gridText.setMaxLines(2);
				gridText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = imageVeryTop;
				// The label is 0.9 of a cell wide, offset by 5%: 240 gives width 216 and offset
				// 12.
				params.leftMargin = (int) ((gridColIndex%gridColCount) * min1 + min1 * 0.05);
				params.width = (int) (min1 * 0.9);
				gridText.setGravity(Gravity.CENTER);
				gridText.setLayoutParams(params);
				gridText.setText(text);

				container2.addView(gridText);

				gridColIndex++;
			}
		}

		return rootView;
	}	
}
