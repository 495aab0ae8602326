package to.typing.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import to.typing.R;
import to.typing.core.geo.GeofencingManager;

/**
 * Manages Party
 */
public class MuPartyManager {

	// Constants
	private static final String TAG = MuPartyManager.class.getSimpleName ();
	
	// Singleton instance
	private static MuPartyManager mInstance = null;
	
	// Current views
	private static View mView = null;
	
	// activity
	private Activity mContext;
	
	// layout
	private RelativeLayout mLayout = null;
	/**
	 * Gets a black background only after the watermark image loads.
	 */
	private RelativeLayout mLayoutImageViewBg = null;
	
	// current state
	public boolean enabled = false;
	
	// local vars
	int val = 0;
	/**
	 * Built on first use by getColors. val indexes into it and runs 0 to 8.
	 */
	List<Integer> mColors = null;
	float brightness = Float.NaN;
	int mCurrentColor = Color.rgb (0, 0, 0);
	

	//Construtor
	public MuPartyManager () {
		enabled = false;
	}

	/**
	 * Singleton constructor
	 */
	public static MuPartyManager getInstance () {
		// Created on the first call and reused after that.
		if (null == mInstance) {
			mInstance = new MuPartyManager ();
		}
		return mInstance;
	}
	
	/**
	 * Makes the party? Returns the layout
	 * @param context the activity to inflate the party mode layout
	 * @param parent the ViewGroup to add the layout as child
	 * @return the view (element) inflated (or null)
	 */
	/* Se já está no Party Mode retornará a vista atual, se o objecto for Null vai criar um... */
	public View makeParty (Activity context, ViewGroup parent) {
		View result = null;
		// While enabled, this returns the current view and ignores context and parent.
		if (enabled) {
			result = mView;
		}
		else {
			//set party enabled
			enabled = parent != null;
			//save Context
			mContext = context;
			
				if (mView != null) {
					removeFromParent ();
				}
				
				// With a null parent nothing is inflated and null is returned.
				if (parent != null) {
					//inflate the layout by layout inflater
					LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
					mView = inflater.inflate(R.layout.popup_party_mode, null);
					
					//save the main layout of popup_party_mode.xml to local variables
					RelativeLayout layout = (RelativeLayout) mView.findViewById (R.id.popup_party_layout);
					mLayout = layout;
					//Change Brightness
					
					try{
						// The brightness is saved before it is forced to 1.0, so removeFromParent
						// can restore it.
						saveBrightness();
						changeBrightnessTo (1.f);
					} catch (NullPointerException e){
						android.util.Log.w (TAG, "Window not available to change brightness");
					}
					
					//add event to dismiss the popup party mode
					RelativeLayout layoutDismiss = (RelativeLayout) mView.findViewById (R.id.popup_party_close_layout);
					layoutDismiss.setOnClickListener (new View.OnClickListener () {

						public void onClick (View v) {
							removeFromParent ();
						}
					});
					//add event to disable propagation from party mode layout to under layers
					layout.setOnClickListener (new View.OnClickListener () {

						public void onClick (View v) {
							
						}
					});
					try {
						// Any exception while setting up the watermark is caught, and the party
						// view is still added without it.
						JSONObject wmInfo = GeofencingManager.getInstance ().getFirstRegionInside ().getWmInfo ();
						mLayoutImageViewBg = (RelativeLayout) mView.findViewById (R.id.popup_party_watermark_layout);
						ImageView imageView = (ImageView) mView.findViewById (R.id.popup_party_watermark);
						// The view is hidden without "bl_url". The load is still attempted, and
						// its JSONException is caught in loadImageViewFittingWidth.
						imageView.setVisibility (!wmInfo.has ("bl_url") ? View.GONE : View.VISIBLE); 
							loadImageViewFittingWidth ("bl", imageView, wmInfo);
					} catch (Exception e){
						e.printStackTrace();			
					}
					
					//add the view to the parent as child
					parent.addView (mView);
					
					// Applied after addView, so the overlay fills the parent.
					mView.setLayoutParams (new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					
					//call the method for cycling the layout's color
					startChangingColors ();
					result = mView;
				}
		}
		return result;
	}
	
	public void saveBrightness(){
		  WindowManager.LayoutParams lp =mContext.getWindow().getAttributes();
		  brightness=lp.screenBrightness;
	 }

	//Change screen brightness
	public void changeBrightnessTo(float value){
		  WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
		  lp.screenBrightness = value;
		  mContext.getWindow().setAttributes(lp);
	 }

	//start alternate the layout's colors
	public void startChangingColors () {
		// While the same view is shown, each run changes the color and then schedules the next run, with 100 as the delay.
		final View view = mView;
		new AutoRunnable (100) {
			
			@Override
			public void run () {
				if (view != null && view == mView) {
					changeColor();
					startChangingColors();
				}
			 }
		};
	}
	
	//get the next color in the cycle
	public int getColor () {
		// The wrap at 9 matches the nine colors in getColors. Both must change together.
		int color = getColors ().get (val);
		val++;
		if (val >= 9) {
			val = 0;
		}
		return color;
	}

	//change the layout's color
	public void changeColor () {
		
		// Once the view is removed, mView is null and ticks change nothing.
		if (mView != null) {
			mLayout.setBackgroundColor(getColor());
		}
	}
	
	//get ArrayList saved colors
	private List<Integer> getColors () {
		if (mColors != null) {
			return mColors;
		}
		List<Integer>  colors = new ArrayList<> ();
		colors.add (Color.rgb (255, 81, 0));//Fill _ Orange
		colors.add (Color.rgb (255, 0, 255));//Fill _ Magenta
		colors.add (Color.rgb (0, 219,255));//Fill _ Blue
		colors.add (Color.rgb (0,255,22)); //Green Leaf
		colors.add (Color.rgb (255, 249,0)); //Yellow Leaf
		colors.add (Color.rgb (190, 255, 0)); //Green Grass
		colors.add (Color.rgb (255, 0, 0));//Red
		colors.add (Color.rgb (0,255, 0));//Green
		colors.add (Color.rgb (0, 0, 0));//Black
		
		mColors = colors;
		return mColors;
	}
	
	//remove the view from parent layout
	private void removeFromParent () {
		// Only a saved value is restored. It is then reset to NaN, so a second call does
		// not restore it again.
		if (!Float.isNaN(brightness)){
			changeBrightnessTo(brightness);
			brightness = Float.NaN;
		}

		// Both branches clear the state. The view is detached only when it still has a parent.
		if (mView != null && mView.getParent () != null) {
			if (mView != null && mView.getParent () != null) {
				((ViewGroup) mView.getParent ()).removeView (mView);
			}
			mView = null;
			enabled = false;
			mContext = null;
		}
		else {
			mView = null;
			enabled = false;
			mContext = null;
		}
	}
	

	/**
	 * Load image
	 * 
	 */
	private void loadImageViewFittingWidth (final String prefix, final ImageView imageView, final JSONObject wmInfo) {
		try {
			ImageLoader.getInstance ().loadImage (wmInfo.getString (prefix + "_url"), new SimpleImageLoadingListener () {
			    @Override
			    public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {
			        try {
			        	float originalWidth = wmInfo.getInt (prefix + "_madeForWidth");
			        	float maxWidth = wmInfo.getInt (prefix + "_watermarkWidthMadeForWidth");
			        	
				        // The smaller width is divided by the larger, times Utils.getScreenSize
				        // ().x. For example, 1080 and 270 give 0.25; with x = 1440 that is 360
				        // wide, and a 200x100 image becomes 180 high.
				        float newWidth = maxWidth > originalWidth ? (originalWidth / maxWidth) : (maxWidth / originalWidth);
				        newWidth *= Utils.getScreenSize ().x;
				        float newHeight = ((float) loadedImage.getHeight () / (float) loadedImage.getWidth ()) * newWidth;
				        
				        imageView.setImageBitmap (ImageUtils.aspectFitBitmap (loadedImage, (int) newWidth, (int) newHeight));

				        mLayoutImageViewBg.setBackgroundColor (Color.BLACK);
			        } catch (Exception e) {
			        	android.util.Log.e (TAG, "Error loading (imageloader) fitting" + e.getMessage ());
			        }
			    }
			});
		} catch (JSONException e) {
			android.util.Log.e (TAG, "Error loading fitting" + e.getMessage ());
		}
	}

}
