/*
 * Builds a swipeable page view for stock data, with a dot indicator, a title and mark text for
 * each page, and a numeric stock field on the first page. onCreate only sets a translucent theme.
 * Nothing is shown until a caller passes a StcokDBManager to initeViews, which inflates the
 * layout, gets the pages from a SlideImageLayout, and installs the pager adapter and the page
 * listener. Each page change updates Slideindex, the dots, the texts and which controls are
 * visible. The other public methods forward to the SlideImageLayout, so initeViews must have run
 * before they are called.
 */
package obtaRen.mystock;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obtaRen.control.NewsXmlParser;
import obtaRen.control.ScrollViewExtend;
import obtaRen.control.SlideImageLayout;
import obtaRen.control.ViewPagerExtend;
import obtaRen.dbManger.StcokDBManager;

public class CrossSlipActive extends Activity {
	private ArrayList<View> imagePageViews=null;//滑动的图片集合
	
	private ViewGroup main=null;//主布局
	private ViewPagerExtend viewPager=null;//页卡内容
	private ScrollViewExtend scrollViewExtend=null;
	
	private ViewGroup imageCircleView=null;
	private ImageView[] imageCircleViews=null;
	private TextView tvSlideTitle = null;
	private TextView tvMark = null;
	private ImageView tvSlideTitlepic = null;
	private EditText etStock=null;
	private ImageView imgDivider=null;
	private SlideImageLayout slideLayout=null;
	
	private NewsXmlParser parser=null;
	/**
	 * length is the number of slide images from the parser and sets the size of the dot array;
	 * Slideindex is the page now shown and decides when the first-page behaviour applies.
	 */
	private int length=0,Slideindex=0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	// No content view is set here; the screen gets its content only when initeViews calls
    	// setContentView.
    	setTheme(android.R.style.Theme_Translucent_NoTitleBar);
    }
	
	public void updateDateViews(List<SinaStockInfo> StocksList){
		slideLayout.updateDateViews(StocksList);
	}
	public boolean getDealStatus(){
		// Reads the layout's field directly; slideLayout stays null until initeViews runs, so
		// calling this earlier throws.
		return slideLayout.ifdealing;
	}
	
	public int getSlideindex() {
		return Slideindex;
	}
	public void setDealStatus(boolean dealStatus){
		slideLayout.ifdealing=dealStatus;
	}
	
	public void initeViews(StcokDBManager sdbmanager) {
		Slideindex=0;
		imagePageViews=new ArrayList<View>();
		LayoutInflater layoutInflater=getLayoutInflater();
		// Inflation errors are printed and not rethrown, but the steps below still use main and
		// its child views.
		try{
			main=(ViewGroup) layoutInflater.inflate(R.layout.crossslip_module,null);
			viewPager=(ViewPagerExtend) main.findViewById(R.id.image_slide_page);
			scrollViewExtend=(ScrollViewExtend) main.findViewById(R.id.linearlayout_images_ScrollViewExtend);
	       
			
		}catch(Exception e){
			e.printStackTrace();
		}
		parser=new NewsXmlParser();
		length=parser.getSlideImages().length;
		// One dot for each slide image; the loop below fills the array and adds the dots, and
		// onPageSelected indexes it by page position.
		imageCircleViews = new ImageView[length];
		imageCircleView=(ViewGroup) main.findViewById(R.id.layout_circle_images);
		slideLayout=new SlideImageLayout(this);
		
		slideLayout.setCircleImageLayout(length);
		int margin=(int)getResources().getDimension(R.dimen.margin_50dp);
    	LinearLayout.LayoutParams lytp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	// All margins come from one dimension: if margin_50dp resolves to 150 px, the dot row gets
    	// 150 left and right, 30 on top (150/5) and none below.
    	lytp.setMargins(margin, margin/5, margin, 0);
    	imageCircleView.setLayoutParams(lytp);
		
		
		// The pages come from SlideImageLayout, which reads through the database manager; the
		// adapter's page count is the size of this list, which need not equal length.
		imagePageViews=slideLayout.getSlideImageLayout(sdbmanager,imagePageViews);
		
		
    	for(int i=0;i<length;i++) {//这里动态添加圆点ImageView  
    		imageCircleViews[i] = slideLayout.getCircleImageLayout(i);
    		
    		LinearLayout.LayoutParams linerLayoutParames=
    				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
    		imageCircleView.addView(imageCircleViews[i],linerLayoutParames);  
        }  

    	tvSlideTitle = (TextView) main.findViewById(R.id.tvSlideTitle);
    	tvSlideTitle.setText(parser.getSlideTitles()[Slideindex]);
    	tvSlideTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the title does something only while the first page is showing.
				if(Slideindex==0)
					slideLayout.setStockQueryLView();
			}
		});
    	
    	
    	
        tvMark=(TextView)main.findViewById(R.id.tvMark);
        tvMark.setText(parser.getMark()[Slideindex]);
        
        
        etStock = (EditText) main.findViewById(R.id.etStock);
        etStock.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        
    	// Slideindex was reset to 0 above, so this branch always runs during setup and attaches
    	// the watcher once; onPageSelected later only switches the field's visibility.
    	if(Slideindex==0){
    		etStock.setVisibility(View.VISIBLE);
	        etStock.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {	
					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {				
				}
				@Override
				public void afterTextChanged(Editable s) {	

					// Each edit passes the trimmed text and the field itself to SlideImageLayout
					// so it can refresh its choice views.
					slideLayout.updateChioceViews(etStock.getText().toString().trim(),etStock);
				}});
    	}else
    		etStock.setVisibility(View.GONE);
    	
    	tvSlideTitlepic = (ImageView) main.findViewById(R.id.tvSlideTitlepic);
    	tvSlideTitlepic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Slideindex==0)
					slideLayout.setStockQueryLView();
			}
		});
    	
    	
    	setContentView(main);
    	viewPager.setAdapter(new SlideImageAdapter());
    	viewPager.setOnPageChangeListener(new ImagePageChangeListener());
    	
    	imgDivider=(ImageView) main.findViewById(R.id.imgDivider);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
    	// Returns false for every key without calling super, so the Activity's own key handling is
    	// bypassed.
    	return false;
	}
	
	private class ImagePageChangeListener  implements ViewPager.OnPageChangeListener{
		@Override 
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		} 
		@Override 
		public void onPageScrollStateChanged(int state) { 
		} 
		@Override 
		public void onPageSelected(int index) {
			// Slideindex is stored first, so the title and picture click listeners act on the new
			// page; any exception in the steps below is swallowed and can leave the views partly
			// updated.
			try{
				Slideindex=index;
				slideLayout.setPageIndex(index);

				tvSlideTitle.setText(parser.getSlideTitles()[index]);
				// The dot at the selected position gets its selected drawable and every other dot
				// its plain one; with three dots, index 1 highlights only the middle dot.
				for(int i=0;i<imageCircleViews.length;i++){
					if(index!=i)
						imageCircleViews[i].setBackgroundResource(parser.getSlideImagesdot()[i]);
					else
						imageCircleViews[i].setBackgroundResource(parser.getSlideImagesdotelcted()[i]);
				}
				
				tvMark.setText(parser.getMark()[index]);
				viewPager.setCurIdx(index);
				

				// The minimum height is set only once, on the first page change where it is still
				// unset, as the scroll view's height minus four 10dp margins: a 1000 px scroll
				// view with a 30 px margin gives 880.
				if(viewPager.getMinHeight()<=0){
					int margin=(int)getResources().getDimension(R.dimen.margin_10dp);
					viewPager.setMinHeight(scrollViewExtend.getHeight()-margin*4);
				}
				
				if(Slideindex==0){
		    		etStock.setVisibility(View.VISIBLE);
				}else
		    		etStock.setVisibility(View.GONE);
				// The divider is hidden only on the second page.
				if(Slideindex==1)
					imgDivider.setVisibility(View.GONE);
				else
					imgDivider.setVisibility(View.VISIBLE);
			}catch(Exception e){}
		} 
	}

    private class SlideImageAdapter  extends PagerAdapter{
         @Override  
         public int getCount() {
    		// The page count follows the list that initeViews got from SlideImageLayout.
    		return imagePageViews.size();
         } 
         @Override  
         public boolean isViewFromObject(View view, Object object) { 
        	// Each page is its own key, because instantiateItem returns the view itself.
        	return view == object; 
         }
         public int getItemPosition(Object object) {
        	return super.getItemPosition(object); 
         } 
         
         /**
          * The page view is removed from the pager but stays in imagePageViews, so instantiateItem
          * can add the same view again later.
          */
         @Override  
         public void destroyItem(View container, int position, Object object) { 
        	((ViewPager) container).removeView(imagePageViews.get(position)); 
         } 
         @Override  
         public Object instantiateItem(View container, int position){
        	LinearLayout imgLView = (LinearLayout)imagePageViews.get(position);
        	((ViewPager) container).addView(imgLView);
        	return imgLView;
         }
         @Override  
         public void finishUpdate(View container) {  
         } 
         @Override  
         public void restoreState(Parcelable state, ClassLoader loader) {  
         } 
         @Override  
         public Parcelable saveState() { 
        	// No pager state is saved, and restoreState ignores whatever it is given.
        	return null; 
         } 
         @Override  
         public void startUpdate(View container) { 
         }
    }

   
    
}
