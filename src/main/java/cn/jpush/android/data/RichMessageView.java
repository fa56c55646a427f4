/*
 * Builds a panel entirely in code and can later swap its scrollable body for a web page. The
 * constructor reads display metrics and asset bitmaps and picks a random star pattern. It then
 * nests a title bar, a scrollable content area and a bottom bar of two buttons inside outerLayout.
 * addPatternRow fills the star row from the bitmaps and patternIndex set earlier in the
 * constructor. showUrl replaces the content with a WebView, destroyWebView releases that WebView,
 * and setConfirmListener wires the confirm button; labels and asset names come from the decoded
 * LABELS table.
 */
package cn.jpush.android.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.ui.PushWebViewClient;
import cn.jpush.android.ui.WebViewCallback;
import cn.jpush.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class RichMessageView extends LinearLayout {

    private LinearLayout outerLayout; 
    private LinearLayout titleBar;
    private LinearLayout contentLayout;
    private LinearLayout bottomBar;
    
    private LinearLayout imageLayout;
    private LinearLayout actionLayout;
    
    ImageView iconView;
    private TextView titleView;
    
    private ScrollView scrollView;
    private TextView headerView;
    private TextView infoView1;
    private TextView infoView2;
    private TextView infoView3;
    private TextView footerView;
    private TextView noteView;
    ImageView imageView;
    
    private Button cancelButton;
    private Button confirmButton;
    
    private Context context;           			//the application runtime context
    private Bitmap normalBitmap		 = null;	//default bitmap for normal star
	private Bitmap highlightBitmap   = null;	//default bitmap for highlight star
	private int		patternIndex	 = 0;		//this show the pattern in current running
    /**
     * Pixel width of the display, read once in the constructor; each bottom button gets half of
     * it.
     */
    private int 	screenWidth;
    /**
     * Display density, used only to turn the 220 by 300 content image size into pixels.
     */
    private float 	density;
    
    private static final String[] LABELS;
    
    static {
        LABELS = new String[] {
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    // Decodes an obfuscated label by XOR-ing each char with a 5-step rotating key
    private static String decode(String encoded) {
        // Each char is XORed with keys 37, 101, 46, 5 and 56 chosen by position modulo 5. Position
        // 3 uses key 5, and position 8 (8 % 5 = 3) uses it again. Applying the same decode twice
        // gives back the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 37;
                break;
            case 1:
                key = 101;
                break;
            case 2:
                key = 46;
                break;
            case 3:
                key = 5;
                break;
            default:
                key = 56;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
    
    
    /**
     * Each pair picks the bitmaps for the two trailing stars, in order: 0 means normalBitmap and 1
     * means highlightBitmap. For example, {0, 1} yields a normal star then a highlighted one.
     */
    int[][] PATTERNS = new int[][] { { 0, 0 }, { 1, 1 }, { 0, 1 } };
    private WebView webView;

	/**
	 * Message handed to both the JavaScript callback and the web view client in showUrl.
	 */
	private PushMessage host;

	Bitmap cachedBitmap;
	Bitmap cachedBitmap2;

	/**
	 * Field initialisers run after super() but before the constructor body, so this handler exists
	 * with a reference to this view before any layout is built.
	 */
	Handler handler = new ViewUpdateHandler(this);

	public RichMessageView(Context context, PushMessage host) {
		super(context, null);
		Logger.verbose();

		this.context = context;
		this.host = host;

		screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
		density = this.context.getResources().getDisplayMetrics().density;

		AssetManager assets = this.context.getAssets();
		// Both star bitmaps share one try block. If the first asset fails to open, the second is
		// never read and both stay null, and addPatternRow then leaves out the three leading
		// stars.
		try {
			InputStream in = assets.open(LABELS[8]);
			normalBitmap = BitmapFactory.decodeStream(in);
			in.close();
			in = assets.open(LABELS[3]);
			highlightBitmap = BitmapFactory.decodeStream(in);
			in.close();
		}
		catch (IOException e) {

		}

		// patternIndex must be chosen before addPatternRow runs further down. nextInt(3) gives 0,
		// 1 or 2, one value per PATTERNS row.
		patternIndex = (new Random()).nextInt(PATTERNS.length);
		
	    LinearLayout.LayoutParams params = null;
		
		// Set root layout 
        params = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.FILL_PARENT);
        // The root fills its parent, and the same params instance is reused when outerLayout is
        // added to it.
        this.setLayoutParams(params);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setPadding(5, 5, 5, 5);
        
        // Create the outer layout
        outerLayout = new LinearLayout(this.context);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setGravity(Gravity.CENTER);
		// The one-pixel padding leaves the grey background visible as a frame around the children.
		outerLayout.setPadding(1, 1, 1, 1);
		outerLayout.setBackgroundColor(Color.rgb(0x75, 0x75, 0x75));
		this.addView(outerLayout, params);
        
        // Create the title bar
        params = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		75);
        // The bar height of 75 and the 72 by 72 icon are raw pixels, not scaled by density as the
        // content image is.
        titleBar = new LinearLayout(this.context);
        titleBar.setBackgroundColor(Color.rgb(0x00, 0xA0, 0xC8));
        titleBar.setPadding(5, 5, 5, 5);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER);
		outerLayout.addView(titleBar, params);
		
        // Insert the icon view
        params = new LinearLayout.LayoutParams(72, 72);
        iconView = new ImageView(this.context);
        iconView.setScaleType(ScaleType.FIT_XY);
        // A missing icon asset is ignored; the icon view is still added, only empty.
        try {
			InputStream in = assets.open(LABELS[7]);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null) {
				iconView.setImageBitmap(bitmap);	
			} 
		}
		catch (IOException e) {

		}
		titleBar.addView(iconView, params);
		
		// Insert the title view
		params = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView = new TextView(this.context);
        titleView.setMaxEms(10);
        titleView.setMaxLines(1);
        titleView.setSingleLine(true);
        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(15, 0, 0, 0);
        titleView.setTextSize(20);
		titleBar.addView(titleView, params);
		
		// Add the scroll view
		params = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT);
		scrollView = new ScrollView(this.context);
		// Weight 1 lets the scroll area take the height left over after the title bar and bottom
		// bar.
		params.weight = 1.0f;
		outerLayout.addView(scrollView, params);
		
		// Create the content layout
		params = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT);
		contentLayout = new LinearLayout(this.context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(contentLayout, params);
		
		// Header part
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT);
		// headerParams is reused for footerView further down, so both get the same one-pixel top
		// margin; changing it here changes both.
		headerParams.setMargins(0, 1, 0, 0);
		headerView = new TextView(this.context);
		headerView.setPadding(20, 5, 0, 5);
		headerView.setBackgroundColor(Color.rgb(0xE5, 0xE5, 0xE5));
		headerView.setText(LABELS[1]);
		headerView.setTextColor(Color.BLACK);
		headerView.setTextSize(15);
		contentLayout.addView(headerView, headerParams);
		
		params = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 1, 0, 0);
		LinearLayout rowLayout = new LinearLayout(this.context);
		rowLayout.setBackgroundColor(Color.rgb(0xF7, 0xF8, 0xF9));
		rowLayout.setGravity(Gravity.CENTER);
		contentLayout.addView(rowLayout, params);
		
		// lparams is shared by the three info lines. rparams carries weight 1 so the info column
		// takes the row's spare width beside actionLayout.
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT, 
    			ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT, 
    			ViewGroup.LayoutParams.WRAP_CONTENT);
		rparams.weight = 1.0f;
		
		// Info portion of the view
        LinearLayout infoLayout = new LinearLayout(this.context);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        rowLayout.addView(infoLayout, rparams);

        infoView1 = new TextView(this.context);
        infoView1.setPadding(20, 10, 5, 5);
        infoView1.setTextColor(Color.BLACK);
        infoView1.setTextSize(12);
        infoLayout.addView(infoView1, lparams);
        
        infoView2 = new TextView(this.context);
        infoView2.setPadding(20, 5, 5, 5);
        infoView2.setTextColor(Color.BLACK);
        infoView2.setTextSize(12);
        infoLayout.addView(infoView2, lparams);
        
        infoView3 = new TextView(this.context);
        infoView3.setPadding(20, 5, 5, 10);
        infoView3.setTextColor(Color.BLACK);
        infoView3.setTextSize(12);
        infoLayout.addView(infoView3, lparams);

        // Add the actions layout for all available actions
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT, 
    			ViewGroup.LayoutParams.WRAP_CONTENT);
        rparams.weight = 1.0f;
		actionLayout = new LinearLayout(this.context);
		actionLayout.setOrientation(LinearLayout.VERTICAL);
		actionLayout.setGravity(Gravity.CENTER);
		// A right padding of 100 px keeps the star column away from the row's right edge.
		actionLayout.setPadding(0, 0, 100, 0);
		rowLayout.addView(actionLayout, actionParams);
		// Reads normalBitmap, highlightBitmap and patternIndex, so it has to run after all three
		// are set above.
		addPatternRow(actionLayout);
        
        footerView = new TextView(this.context);
        footerView.setBackgroundColor(Color.rgb(0xE5, 0xE5, 0xE5));
        footerView.setTextSize(15);
		footerView.setPadding(20, 5, 5, 5);
		footerView.setTextColor(Color.BLACK);
		footerView.setText(LABELS[5]);
		contentLayout.addView(footerView, headerParams);
		
		params = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 1, 0, 0);
		noteView = new TextView(this.context);
		noteView.setBackgroundColor(Color.rgb(0xF7, 0xF8, 0xF9));
		noteView.setTextSize(12);
		noteView.setPadding(20, 20, 20, 20);
		noteView.setTextColor(Color.BLACK);
		contentLayout.addView(noteView, params);
        
		params = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        // The image is centred horizontally with 20 px of space above it.
        imageLayout = new LinearLayout(this.context);
        imageLayout.setOrientation(LinearLayout.VERTICAL);
        imageLayout.setGravity(Gravity.CENTER);
        imageLayout.setPadding(0, 20, 0, 0);
        contentLayout.addView(imageLayout, params);

		// Casting to int drops fractions: density 2.0 gives 440 by 600 px, and density 1.5 gives
		// 330 by 450.
		params = new LinearLayout.LayoutParams((int)(220 * density), (int)(300 * density));
		imageView = new ImageView(this.context);
		imageView.setScaleType(ScaleType.FIT_XY);
		try {
			InputStream in = assets.open(LABELS[6]);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);	
			} 
		}
		catch (IOException e) {

		}
		imageLayout.addView(imageView, params);
		
		// Create the bottom bar
		params = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.WRAP_CONTENT);
		// Added to outerLayout after the weighted scroll view, so the bar sits below the scroll
		// area at the bottom.
		bottomBar = new LinearLayout(this.context);
		bottomBar.setBackgroundColor(Color.rgb(0x00, 0xA0, 0xC8));
		bottomBar.setPadding(5, 5, 5, 5);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setGravity(Gravity.CENTER);
		outerLayout.addView(bottomBar, params);
		
        // On a 1080 px wide screen each button is 540 px wide. Both buttons share this params
        // instance.
        int width = screenWidth / 2;
        params = new LinearLayout.LayoutParams(
        		width, 
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelButton = new Button(this.context);
        cancelButton.setText(LABELS[4]);
        bottomBar.addView(cancelButton, params);
        
        confirmButton = new Button(this.context);
        confirmButton.setText(LABELS[2]);
        bottomBar.addView(confirmButton, params);
            
	}
	
	/**
	 * Adds a horizontal star row and a rating text to props. The row holds three normal stars when
	 * normalBitmap loaded, followed by two stars chosen by PATTERNS[patternIndex].
	 */
	private void addPatternRow(LinearLayout props) {
		LinearLayout.LayoutParams lparams =  new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
    			ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout starLayout = new LinearLayout(context);
		starLayout.setOrientation(LinearLayout.HORIZONTAL);
		starLayout.setGravity(Gravity.CENTER);
		// Every star shares lparams, so each image is wrapped to its bitmap's own size.
		props.addView(starLayout, lparams);
		
		// Without normalBitmap the three leading stars are skipped, and only the two pattern stars
		// are added, possibly with null bitmaps.
		if (normalBitmap != null) {
			for (int i = 0; i < 3; i++) {
				ImageView image = new ImageView(context);
				image.setImageBitmap(normalBitmap);
				starLayout.addView(image, lparams);
			}
		}
		
		int[] pattern = PATTERNS[this.patternIndex];
		if (pattern.length == 2) {
			
			ImageView image = new ImageView(context);
			image.setImageBitmap(pattern[0] == 0 ? normalBitmap : highlightBitmap);
			starLayout.addView(image, lparams);

			ImageView image2 = new ImageView(context);
			image2.setImageBitmap(pattern[1] == 0 ? normalBitmap : highlightBitmap);
			starLayout.addView(image2, lparams);

		}
		else {
			for (int i = 0; i < 2; i++) {
				ImageView image = new ImageView(context);
				image.setImageBitmap(highlightBitmap);
				starLayout.addView(image, lparams);
			}
		}
		
		Random random = new Random();
		// nextInt(2000) returns 0 to 1999, so the number ranges from 200 to 2199, and a fresh
		// value is drawn each time a view is built.
		int rating = random.nextInt(2000) + 200;
		TextView ratingView = new TextView(context);
		ratingView.setPadding(10, 5, 5, 5);
		ratingView.setTextSize(15);
		ratingView.setText(String.valueOf(rating) + LABELS[0]);
		// Added to props rather than starLayout, so inside the vertical actionLayout the text sits
		// below the stars.
		props.addView(ratingView, lparams);
	}

	/**
	 * Both overrides only defer to LinearLayout, leaving measuring and layout unchanged.
	 */
	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public final void showUrl(String uri, boolean allowZoom, boolean groupId) {
		new StringBuilder(LABELS[11]).append(uri).toString();
		Logger.verbose();
		// Only the body is replaced. The title bar is hidden and the header, info, footer, note
		// and image views are removed, while the bottom bar stays.
		if (contentLayout != null) {
			titleBar.setVisibility(View.GONE);
			contentLayout.removeAllViews();
			LinearLayout.LayoutParams lparams =  new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lparams.weight = 1.0f;
			// A new WebView is made on each call, and the field keeps only the newest, which is
			// the one destroyWebView releases. An older one leaves contentLayout through
			// removeAllViews on the next call.
			webView = new WebView(context);
			webView.clearCache(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDefaultTextEncodingName(LABELS[10]);
			webView.getSettings().setSupportZoom(true);
			// With clearCache(true) and LOAD_NO_CACHE together, each load fetches the page anew
			// instead of reusing stored content.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			WebViewCallback callback = new WebViewCallback(context, host);
			// Only a page that this app saved may call the app; a remote page may not.
			if (uri != null && uri.startsWith("file://")) {
				webView.addJavascriptInterface(callback, LABELS[9]);
			}
			webView.setWebViewClient(new PushWebViewClient(host));
			webView.loadUrl(uri);
			webView.requestFocus();
			contentLayout.addView(webView, lparams);
			// After the swap only the confirm button shows, and its handler is whatever
			// setConfirmListener installed.
			cancelButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.VISIBLE);
		}
	}

	public final void destroyWebView() {
		// Does nothing until showUrl has created a WebView.
		if (webView != null)
			webView.destroy();
	}

	public final void setConfirmListener(OnClickListener listener) {
		// Replaces any earlier listener. The button stays visible after showUrl, so the listener
		// remains reachable.
		if (confirmButton != null)
			confirmButton.setOnClickListener(listener);
	}

}
