package com.selnenix.cartunes.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.fragments.PlaybackControlFragment;
import com.selnenix.cartunes.engine.ShuffleMode;
import com.selnenix.cartunes.themes.ColorFilterGenerator;
import com.selnenix.cartunes.themes.IconSet;
import com.selnenix.cartunes.themes.IconSet.Icon;
import com.selnenix.cartunes.themes.IconSet.IconTheme;
import com.selnenix.cartunes.themes.ThemeManager;
import com.selnenix.cartunes.themes.WidgetType;

/**
 * Circular playback control: eight icons on a ring around a center area, with album art drawn
 * beneath or over them. Touches arrive through GestureTracker, and hits are resolved by angle from
 * the center.
 */
public class CustomControl extends ImageView {
	Context mContext;
	
	PlaybackControlFragment mPlaybackFragment = null;
	AlbumArtAnimator mAlbumArtAnimator;
	
	Paint mPaint = null;
	Paint mTintNormal = null;
	Paint mTintDisabled = null;
	Paint mTintPressed = null;
	Paint mTintVoice = null;
	Paint mTintShadow = null;
	Paint mTintWheel = null;
	Drawable mControlImage;
	
	//offsets aren't saved because they should be calculated each time based on screen width & height
	BitmapDrawable[] mButtons = new BitmapDrawable[MAX_ICON_COUNT];
	BitmapDrawable[] mButtonShadow = new BitmapDrawable[MAX_ICON_COUNT];
	
	//icon size at the default control size, scaled proportionally to the actual control size
	int mIconSize;	
	//button offset from center, on 0-1 scale
	float innerRadius;
	float buttonRadius;
	float outerRadius;
	
	/**
	 * Center coordinates are reset in onSizeChanged and again on each touchRadiusNormalized call,
	 * so they follow the current view size.
	 */
	int centerX = 0;
	int centerY = 0;
	/**
	 * Index 0-7 of the highlighted icon, matching the slot order in loadButtonImages; -1 means
	 * none is highlighted.
	 */
	int mActiveButton = -1;

	int mFontSize;
	
	public int repeatMode = ShuffleMode.REPEAT_NONE;
	public int shuffleMode = ShuffleMode.SHUFFLE_NONE;
	private boolean isPlaying = false;
	public boolean isWelcome = false;
	private long lastResumeTime;
	
	boolean mIsFullScreenMode = false;
	
	GestureTracker mGestureTracker = new GestureTracker(this);

	private static final int MAX_ICON_COUNT = 8;
	private static final int BASE_FONT_SIZE = 9;
	/**
	 * Reference width in pixels that mIconSize is defined against. At width 870 a 68px icon scales
	 * to 136.
	 */
	private static final int DEFAULT_CONTROL_SIZE = 435;
	
	public CustomControl(Context context) {
		this(context, null);
	}

	public CustomControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//set touch listener
		setOnTouchListener(mGestureTracker);
		
		mContext = context;
		mAlbumArtAnimator = new AlbumArtAnimator(context, this);
		
		//------------------
		//configure paints
		mPaint = new Paint();
	    mPaint.setColor(Color.YELLOW);
	    mPaint.setAntiAlias(true);
	    mPaint.setStrokeWidth(5.0f);
	    mPaint.setShadowLayer(BASE_FONT_SIZE, 0, 0, Color.YELLOW);
	    
	  	TypedArray attributes = getContext().obtainStyledAttributes(attrs, 
	  			R.styleable.PlayerIconAttrs, 0, 0);
	  	
	  	mControlImage = attributes.getDrawable(R.styleable.PlayerIconAttrs_wheelImage);
	  	mIconSize = attributes.getInt(R.styleable.PlayerIconAttrs_iconSize, 68);
	  	// The three radii are percentages read as ints and stored as fractions of the half-width.
	  	// For example, 55 becomes 0.55, so the center zone ends at 55% of the radius.
	  	innerRadius = (0.01f * attributes.getInt(R.styleable.PlayerIconAttrs_innerSize, 55));	//expand non-drag trigger
	  	buttonRadius = (0.01f * attributes.getInt(R.styleable.PlayerIconAttrs_buttonOffset, 78));
	  	outerRadius = (0.01f * attributes.getInt(R.styleable.PlayerIconAttrs_outerSize, 100));	//contract non-snap bounds
	  	mTintNormal = new Paint(Paint.FILTER_BITMAP_FLAG);
	  	mTintDisabled = new Paint(Paint.FILTER_BITMAP_FLAG);
	  	mTintPressed = new Paint(Paint.FILTER_BITMAP_FLAG);
	  	mTintVoice = new Paint(Paint.FILTER_BITMAP_FLAG);
	  	
	  	//load new set theme
		Integer contrast = attributes.getInt(R.styleable.PlayerIconAttrs_filterContrast, 0);
		Integer iconTheme = attributes.getInt(R.styleable.PlayerIconAttrs_iconSet, IconTheme.Ring.ordinal());
		// A color the layout leaves out stays null, so nothing is tinted with it.
		Integer tintNormalColor = attributes.hasValue(R.styleable.PlayerIconAttrs_filterColor) ? attributes.getColor(R.styleable.PlayerIconAttrs_filterColor, 0) : null;
		Integer tintDisabledColor = attributes.hasValue(R.styleable.PlayerIconAttrs_disabledColor) ? attributes.getColor(R.styleable.PlayerIconAttrs_disabledColor, 0) : null;
		Integer tintPressedColor = attributes.hasValue(R.styleable.PlayerIconAttrs_pressedColor) ? attributes.getColor(R.styleable.PlayerIconAttrs_pressedColor, 0) : null;
		Integer voiceIconColor = attributes.hasValue(R.styleable.PlayerIconAttrs_voiceIconColor) ? attributes.getColor(R.styleable.PlayerIconAttrs_voiceIconColor, 0) : null;
		Integer tintWheelColor = attributes.hasValue(R.styleable.PlayerIconAttrs_wheelColor) ? attributes.getColor(R.styleable.PlayerIconAttrs_wheelColor, 0) : null;
		attributes.recycle();
	  	ThemeManager themeManager = ThemeManager.getInstance();
	  	
	  	// ThemeManager.getInstance returns null in the layout editor until create is called, so
	  	// the theme is built here. Outside edit mode a null instance is not handled and fails on
	  	// the next line.
	  	if (themeManager == null && isInEditMode()) {
	  		//running in design mode
	  		ThemeManager.getInstance();
	  		ThemeManager.create(mContext, this.getContext().getTheme());
	  		themeManager = ThemeManager.getInstance();
	  	}
	  	
	  	IconSet iconSet = themeManager.getIconSet();
	  	IconTheme theme = iconSet.setPlayerIconTheme(iconTheme);
  		
	    //------------
	  	//get default color
	  	Bitmap bitmap = iconSet.getIcon(WidgetType.Player, Icon.Next);
	  	int origColor = ColorFilterGenerator.getAverageColor(bitmap);
	  	
	  	//see if filter color specified
	  	if (tintNormalColor != null)
			mTintNormal.setColorFilter(ColorFilterGenerator.adjustHue(theme, origColor, tintNormalColor, contrast));
	  	
	  	if (tintDisabledColor != null)
			mTintDisabled.setColorFilter(ColorFilterGenerator.adjustHue(theme, origColor, tintDisabledColor, contrast));
	  	
	  	if (tintPressedColor != null)
			mTintPressed.setColorFilter(ColorFilterGenerator.adjustHue(theme, origColor, tintPressedColor, contrast));

	  	if (voiceIconColor != null)
			mTintVoice.setColorFilter(ColorFilterGenerator.adjustHue(theme, origColor, voiceIconColor, contrast));

	  	if (tintWheelColor != null && mControlImage != null)
	  		mControlImage.setColorFilter(new PorterDuffColorFilter(tintWheelColor, PorterDuff.Mode.MULTIPLY));

	  	
	  	//see if drop shadow config present
	  	int shadowAlpha = iconSet.getPlayerIconShadowAlpha();
	  	if (shadowAlpha > 0) {
	  		mTintShadow = new Paint(Paint.FILTER_BITMAP_FLAG);
	  		mTintShadow.setAlpha(shadowAlpha);
	  	}
	  	
	  	//calculate display density for font size
	    DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    display.getMetrics(dm);
	    // 9sp converted to pixels. For example, a scaledDensity of 2.0 gives 18px.
	    mFontSize = (int) (BASE_FONT_SIZE * dm.scaledDensity);
	    
	  	loadState();
	}
	
	public void loadState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);     
		mIsFullScreenMode = prefs.getBoolean("fullScreenMode", false);
		
		// Full-screen album art is only applied while playing. Otherwise the loaded flag just
		// waits for setPlaying.
		if (isPlaying)
			mAlbumArtAnimator.animateAlbumScreen(mIsFullScreenMode, "load initial state");
	}
	
	public void saveState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);     
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("fullScreenMode", mIsFullScreenMode);
		// commit writes synchronously, so the flag is stored before this returns.
		editor.commit();
	}
	
	public void setPlaybackFragment(PlaybackControlFragment fragment) {
		mPlaybackFragment = fragment;
	}
	
	public void setPlaying(boolean playing)
	{
		// Stopping always shrinks the art. Starting re-enters full screen after 400ms only if that
		// mode was saved.
		if (!playing)
			mAlbumArtAnimator.animateAlbumScreen(false, "done playing");
		else if (playing && mIsFullScreenMode)
			mAlbumArtAnimator.animateAlbumScreen(true, 400, "starting to play");

		isPlaying = playing;
		refreshScreen();
	}
	
	public void resetResumeTime() {
		lastResumeTime = System.currentTimeMillis();
	}

	public long getLastResumeTime() {
		return lastResumeTime;
	}
	
	public void refreshScreen() {
		invalidate();
	}
	
	public void setAlbum(Bitmap albumArtBitmap)
	{
		if (albumArtBitmap != null) {
			BitmapDrawable albumArtDrawable = new BitmapDrawable(getResources(), albumArtBitmap);
			albumArtDrawable.setDither(true);
			mAlbumArtAnimator.setAlbum(albumArtDrawable);
		}
		else {
			mAlbumArtAnimator.setAlbum(null);
		}
		
		refreshScreen();
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        // Forces a square of the smaller spec size. The ring math and touchRadiusNormalized assume
        // width equals height.
        if (desiredWidth > desiredHeight)
        	desiredWidth = desiredHeight;
        else 
        	desiredHeight = desiredWidth;
        
        setMeasuredDimension(desiredWidth, desiredHeight);        
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
    	//when resizing control, scale coordinates too
    	centerX = w / 2;
    	centerY = h / 2;
        int radius = Math.min(w, h) / 2;
        Rect rect = new Rect(centerX-radius, centerY-radius, centerX+radius, centerY+radius);
        if (mControlImage != null)
        	mControlImage.setBounds(rect);
        
        mAlbumArtAnimator.setGeometry(w, h, rect);
        
        //figure out how big icons should be compared to control size
        double scale = (1.0 * w) / (1.0 * CustomControl.DEFAULT_CONTROL_SIZE);
        int newIconSize = (int)Math.round(mIconSize * scale);

        //load the buttons and background
    	loadButtonImages(newIconSize);
    	
    	refreshScreen();
    }

    public boolean isShowFullScreen() {
    	return mIsFullScreenMode 
    			&& !mGestureTracker.isTouchOccurring() 
    			&& isPlaying;
    }
    
    /**
     * Must run after centerX/centerY and the view width are set. It reads getWidth, so it belongs
     * in onSizeChanged, not the constructor.
     */
    void loadButtonImages(int iconSize) {
    	//load size scaled button bitmaps, precomputed offsets
    	if (iconSize % 2 == 1)
    		--iconSize;	//make even size

    	Resources res = mContext.getResources();
    	ThemeManager themeManager = ThemeManager.getInstance();
    	IconSet iconSet = themeManager.getIconSet();
		
		//load all the button images and their shadows
    	Icon[] iconList = new Icon[]{Icon.Next, Icon.Infinite, Icon.Play_Pause, 
    			Icon.Repeat, Icon.Previous, Icon.Shuffle, Icon.Voice, Icon.Playlist};
    	for (int i = 0;i < MAX_ICON_COUNT;i++) {
    		mButtons[i] = new BitmapDrawable(res, iconSet.getIcon(WidgetType.Player, iconList[i]));
    		mButtonShadow[i] = iconSet.createShadowDrawable(iconList[i]);
    	}
    	
    	int offset = Math.round((1.0f * iconSize) / 2);
    	// Distance from the center to the icon centers in pixels. For example, 0.78 * 400 / 2
    	// gives 156.
    	int radius = (int)((buttonRadius * getWidth()) / 2);
    	
    	//set the bounds for each of the buttons
    	int[] degreeList = new int[]{0, 45, 90, 135, 180, 225, 270, 315};
    	for (int i = 0;i < MAX_ICON_COUNT;i++) {
    		double radians = Math.toRadians(degreeList[i]);
    		// Y is subtracted because screen Y grows downward, so 90 degrees lands at the top.
    		int buttonY = centerY - (int)(radius * Math.sin(radians));
    		int buttonX = centerX + (int)(radius * Math.cos(radians));
    		
    		mButtons[i].setBounds(buttonX - offset, buttonY - offset, buttonX + offset, buttonY + offset);
    		
    		if (mButtonShadow[i] != null) { 
    			//shadow is size of scaled icon by default, need to shift and re-size
        		float bitmapScale = (1.0f * iconSize) / mButtons[i].getIntrinsicWidth();
        		int shadowSize = (int)(mButtonShadow[i].getIntrinsicWidth() * bitmapScale);
        		shadowSize = Math.round((1.0f * shadowSize) / 2);
        		int shadowOffset = (int) (3.0f * bitmapScale);	//scale shadow offset based on icon scaling
        		
        		mButtonShadow[i].setBounds(buttonX+shadowOffset-shadowSize, buttonY+shadowOffset-shadowSize, 
        				buttonX+shadowOffset+shadowSize, buttonY+shadowOffset+shadowSize);
    		}
    	}
    }
    
    //called from gesture tracker
    public void onTouchStart() {
    	//clear out any past activations
    	mActiveButton = -1;
    	
    	//ensure transparency removed if currently full screen
    	if (mIsFullScreenMode)
    		mAlbumArtAnimator.animateAlbumScreen(false, "touch start");
    	
    	refreshScreen();
    }
    
    public void onTouchEnd() {
    	//clear highlighted button
    	mActiveButton = -1;
    	
    	//start fade out timer here
		if (mIsFullScreenMode && isPlaying)
			mAlbumArtAnimator.animateAlbumScreen(true, 2000, "touch end");

		refreshScreen();
    }
    
    void toggleFullScreen() {
    	if (isPlaying) {
			mIsFullScreenMode = !mIsFullScreenMode;
			mAlbumArtAnimator.animateAlbumScreen(mIsFullScreenMode, "toggle fullscreen");
			
			Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(250);
    	}
	}
    
    //returns true if actually checks drag, false if drag too short
	public boolean checkDrag(boolean allowActivation) {
		//if still out of snap radius keep highlighted
		int min_snap_length = (int)(1.0 * getWidth() / 5);
		
		if (mGestureTracker.getDragLength() > min_snap_length) {
			
            double angle = mGestureTracker.getDragAngle();
            activateButtonByAngle(angle, allowActivation);
    		return true;
		}
		else {
			mActiveButton = -1;
			return false;
		}
	}

	boolean allowShortClick() {
		//only if not full screen, or album art currently shown small
		return (!mIsFullScreenMode || mAlbumArtAnimator.isCurrentlySmall());
	}
	
	//returns true if the touch is within the button ring, false if in the center or outside the control
	public boolean checkClick(boolean allowActivation) {
		// check if in the button ring vs center or out of the control
		float radiusNorm = touchRadiusNormalized();			
		// Only touches strictly between the inner and outer ring fractions hit icons. The center
		// and the outside fall through.
		if (radiusNorm > innerRadius  && radiusNorm < outerRadius) {
			//detect active button
			double angle = mGestureTracker.getDragAngle(centerX, centerY);
	        activateButtonByAngle(angle, allowActivation);
    		return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean performLongClick () {
		boolean performed = false;
		
		// In full screen a long press anywhere leaves that mode. Otherwise it only toggles when
		// pressed inside the center zone.
		if (mIsFullScreenMode) {
			toggleFullScreen();
			performed = true;
		}
		else {
			float radiusNorm = touchRadiusNormalized();			
			if (radiusNorm < innerRadius) {
				toggleFullScreen();
				performed = true;
			}
		}
		
		return performed;
	}
	
    float touchRadiusNormalized() {
    	// Dividing two ints truncates, so an odd width loses half a pixel before the conversion to
    	// float.
    	float widthHalf = getWidth() / 2; //this view is square, so the width == the height
    	centerX = getWidth() / 2;
        centerY = getHeight() / 2;

       	float radius = mGestureTracker.getDistanceFromPoint(centerX, centerY);
    	return radius / widthHalf;
    }
    
    /**
     * Each icon owns a 45 degree sector centered on its slot angle. Shared boundaries go to the
     * earlier branch. An angle outside 0-360 matches nothing and leaves mActiveButton unchanged.
     */
    void activateButtonByAngle(double angle, boolean allowActivation) {
    	// Next straddles 0 degrees, so its sector wraps around 360.
    	if (angle >= 337.5 || angle <= 22.5) {
			if (allowActivation)
				mPlaybackFragment.doNext();
			
			mActiveButton = 0;
		}
		else if (angle >= 22.5 && angle <= 67.5) {
			if (allowActivation)
				mPlaybackFragment.toggleInfinitePlaylist();
			
			mActiveButton = 1;
		}
		else if (angle >= 67.5 && angle <= 112.5) {
			if (allowActivation)
				mPlaybackFragment.doPauseResume();			
			
			mActiveButton = 2;
		}
		else if (angle >= 112.5 && angle <= 157.5) {
			if (allowActivation)
				mPlaybackFragment.cycleRepeat();
			
			mActiveButton = 3;
		}
		else if (angle >= 157.5 && angle <= 202.5) {
			if (allowActivation)
				mPlaybackFragment.doPrev();
			
			mActiveButton = 4;
		}
		else if (angle >= 202.5 && angle <= 247.5) {
			if (allowActivation)
				mPlaybackFragment.toggleShuffle();
			
			mActiveButton = 5;
		}
		else if (angle >= 247.5 && angle <= 292.5) {
			if (allowActivation)
				mPlaybackFragment.doVoiceSearch();

			mActiveButton = 6;
		}
		else if (angle >= 292.5 && angle <= 337.5) {
			if (allowActivation)
				mPlaybackFragment.doShowQueue();
			
			mActiveButton = 7;
		}
		
		refreshScreen();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	//make local copy in case touch occurs during draw
    	GestureTracker g = mGestureTracker;

    	//draw full-screen background & text layers if necessary 
    	mAlbumArtAnimator.drawBottomLayer(canvas);

    	// Icons are skipped only when the full-screen overlay is both showing and opaque.
    	if (!isShowFullScreen() || !mAlbumArtAnimator.isOverlayOpaque()) {
	    	//draw the active icons
	    	if (mControlImage != null)
	    		mControlImage.draw(canvas);
	        
	        //pick the right paint to use
	        for (int i = 0;i < MAX_ICON_COUNT;i++) {
	      	  Paint tint = mTintNormal;
	      	  
	      	  // A pressed highlight takes precedence over every state tint. Infinite is lit in
	      	  // infinite shuffle, shuffle in normal shuffle, and repeat in either repeat mode.
	      	  if (i == mActiveButton)
	      		  tint = mTintPressed;
	      	  else if (i == 0 && !isPlaying) //next
	      		  tint = mTintDisabled;
	      	  else if (i == 1 && shuffleMode != ShuffleMode.SHUFFLE_INFINITE) //infinite 
	      		  tint = mTintDisabled;
	      	  else if (i == 2 && !isPlaying) //play/stop 
	      		  tint = mTintDisabled;
	      	  else if (i == 3 && repeatMode == ShuffleMode.REPEAT_NONE) //repeat
	      		  tint = mTintDisabled;
	      	  else if (i == 4 && !isPlaying) //prev
	      		  tint = mTintDisabled;
	      	  else if (i == 5 && shuffleMode != ShuffleMode.SHUFFLE_NORMAL) //shuffle
	      		  tint = mTintDisabled;
	      	  else if (i == 6) //voice
	      		  tint = mTintVoice;
	      	  else if (i == 7 && !isPlaying) //playlist
	      		  tint = mTintDisabled;
	      	  
	      	  //draw shadow layer and button
	      	  if (mButtonShadow[i] != null)
		      	  canvas.drawBitmap(mButtonShadow[i].getBitmap(), null, mButtonShadow[i].getBounds(), mTintShadow);
	      	  
	      	  canvas.drawBitmap(mButtons[i].getBitmap(), null, mButtons[i].getBounds(), tint);
	        }
    	}

    	//draw overlay layer if necessary
    	mAlbumArtAnimator.drawOverlayLayer(canvas);
        
        //draw paths based on touch inputs  
      	if (g.isTouchOccurring() && g.getDragLength() > 20) 
      		canvas.drawLine(g.getTouchStartX(), g.getTouchStartY(), g.getTouchEndX(), g.getTouchEndY(), mPaint);
    }
}
