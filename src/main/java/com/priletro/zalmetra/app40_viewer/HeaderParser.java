/*
 * Parses a header configuration element from the app's XML into fields and applies them to a
 * header layout. The constructor runs parseXML, which reads the size attribute and the title,
 * backIcon, homeIcon and panel children; attributes that are empty or the literal "NULL" keep the
 * defaults. updateView sizes the layout from a dp height and shows either title text or a title
 * image. It also sets the background, the back and home icons and the slider visibility, loading
 * image files from Utils.getAppCache. updateSlideHeader sets the same height and adds one button
 * per footer button into a second header layout.
 */
package com.priletro.zalmetra.app40_viewer;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalmetra.sec.mta5405.R;

import java.io.File;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HeaderParser {
	private static final String LOGTAG = "HeaderParser";
	
	/**
	 * These fields stay null when the XML omits them, and updateView then uses its built-in
	 * defaults.
	 */
	String title = null;
	String titleImage = null;
	String backIcon = null;
	String homeIcon = null;
	String homePressedIcon = null;
	String backPressedIcon = null;
	String sliderId =null;
	Integer titleColor = null;
	/**
	 * Passed to TextView.setTextSize(float), which takes scaled pixels.
	 */
	float titleSize = 20;
	/**
	 * Height in density-independent pixels, turned into pixels with the display density.
	 */
	int headerSize = 48;	//Default is 48 DP
	
	/** Background Image for Main Header, overrides bkgColor */
	String bkgImage = null;
	
	/** Background Color for Main Header */
	Integer bkgColor = null;
	
	
	/**
	 * Scale fields default to FIT_CENTER; parseXML replaces the back and home ones through
	 * parseScale.
	 */
	ImageView.ScaleType bkgScale = ImageView.ScaleType.FIT_CENTER;
	ImageView.ScaleType backScale = ImageView.ScaleType.FIT_CENTER;
	ImageView.ScaleType homeScale = ImageView.ScaleType.FIT_CENTER;
	
	public HeaderParser(Element root) {
		Logger.i(LOGTAG, "Parsing header");
		parseXML(root);
	}
	protected void updateSlideHeader(LinearLayout root, LinearLayout header, WebShellActivity act, String url) {
		//update header size
		float multiplier = root.getContext().getResources().getDisplayMetrics().density;
		// Example: 48 dp at density 1.5 gives 72 px; at 1.33 it gives 63.84, which the cast
		// truncates to 63.
		int height = (int)(headerSize * multiplier);
		// The cast needs root's parent to be a LinearLayout, since the parent decides the type of
		// its children's layout params.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) root.getLayoutParams();
		params.height = height;
		
		//Add a header button for each footer button
		// Every footer button id must exist under root, since each lookup result is cast and
		// dereferenced.
		for (int i = 0; i < FooterNav.btnIDs.length; i++) {
			
			FooterButton b = (FooterButton) root.findViewById(FooterNav.btnIDs[i]);
			String btnUrl = b.getUrlPath();
			
			// A button is added only when both the given url and the footer button's url are
			// non-null, and each button gets its own LinearLayout wrapper.
			if (!(url == null || btnUrl == null)) {
				LinearLayout llt = new LinearLayout(act);
				Button btn = new Button(act);
				btn.setText(b.getText());
			
				llt.addView(btn);
				header.addView(llt);
			}
		}
	}
	
	/**
	 * Needs the views txtHeader, imgTitle, imgHdrBack, imgHdrHome and imgMenuSlide under root,
	 * since each lookup result is dereferenced.
	 */
	protected void updateView(LinearLayout root) {
		//update header size
		float multiplier = root.getContext().getResources().getDisplayMetrics().density;
		int height = (int)(headerSize * multiplier);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) root.getLayoutParams();
		params.height = height;
		
		TextView tv = (TextView) root.findViewById(R.id.txtHeader);
		ImageView tImg = (ImageView) root.findViewById(R.id.imgTitle);
		
		// Every configured image name is a path relative to this cache directory.
		File fRoot = Utils.getAppCache(root.getContext());
		
		// A configured title image replaces the text; the text shows a placeholder when no title
		// was parsed.
		if (titleImage == null) {
			tv.setVisibility(View.VISIBLE);
			tImg.setVisibility(View.GONE);
			
			if (title != null)
				tv.setText(title);
			else
				tv.setText("!!NO TITLE SET!!");
			
			
			if (titleColor != null) {
				tv.setTextColor(titleColor);
			} else {
				tv.setTextColor(Color.WHITE);
			}
			tv.setTextSize(titleSize);
		}
		else {
			tv.setVisibility(View.GONE);
			tImg.setVisibility(View.VISIBLE);
			File f = new File(fRoot, titleImage);
			try {
				if (f.exists()){
					tImg.setImageDrawable(getDrawable(f));
				}
				else {
					Logger.w(LOGTAG, "Title image: " + titleImage + " does not exist");
					tv.setVisibility(View.VISIBLE);
					tImg.setVisibility(View.GONE);
					tv.setText("!!BAD IMAGE!!");
				}
			}
			catch (Exception e) {
				Logger.e(LOGTAG, "Error setting title image: "+titleImage,e);
			}
		}
		
		// A background image wins over bkgColor; if its file is missing, the background is left
		// unchanged rather than falling back to the color.
		if (bkgImage != null) { //Use background Image if defined
			File bkgImg = new File(fRoot, bkgImage);
			try {
				if (bkgImg.exists()) {
					root.setBackgroundDrawable(getDrawable(bkgImg));
				}
				else {
					Logger.w(LOGTAG, "Background image does not exist: " + bkgImage);
				}
			}
			catch (Exception e) {
				Logger.e(LOGTAG,"Error setting header background: "+bkgImage,e);
			}
		}
		else if (bkgColor != null){ 
			root.setBackgroundColor(bkgColor); //If Background is defined, set it
		} else {
			root.setBackgroundColor(Color.DKGRAY);  //else set to dark gray by default
		}
		
		ImageView back = (ImageView) root.findViewById(R.id.imgHdrBack);
		// The built-in icon is set first, so it remains when the custom file is missing or fails
		// to load.
		back.setImageResource(R.drawable.back);
		back.setScaleType(backScale);
		if (backIcon != null) {
			File imgFile1 = new File(fRoot, backIcon);
			try {
				if (imgFile1.exists()) {
					StateListDrawable dr = new StateListDrawable();
					
					File imgFile2 = backPressedIcon != null ? new File(fRoot, backPressedIcon) : null;
					// The pressed image is added only if its file exists; otherwise the button
					// shows the normal icon in every state.
					if (imgFile2 != null && imgFile2.exists()) {
						dr.addState(new int[]{android.R.attr.state_pressed}, getDrawable(imgFile2));
					}
					else {
						Logger.w(LOGTAG, "Pressed Back Icon does not exist: " + backPressedIcon);
					}
					// A StateListDrawable uses the first entry that matches: pressed goes first.
					dr.addState(new int[]{android.R.attr.state_enabled}, getDrawable(imgFile1));
					
					back.setImageDrawable(dr);
				}
				else {
					Logger.w(LOGTAG, "Back icon does not exist: "+backIcon);
				}
			}
			catch(Exception e) {
				Logger.e(LOGTAG,"Error setting back icons: "+backIcon +" and " + backPressedIcon ,e);
			}
		}
		
		ImageView home = (ImageView) root.findViewById(R.id.imgHdrHome);
		// Unlike the back icon, homeScale is applied only when a custom home icon is configured.
		home.setImageResource(R.drawable.home);
		if (homeIcon != null) {
			File imgFile1 = new File(fRoot, homeIcon);
			try {
				if (imgFile1.exists()) {
					StateListDrawable dr = new StateListDrawable();
					
					File imgFile2 = homePressedIcon != null ? new File(fRoot, homePressedIcon) : null;
					if (imgFile2 != null && imgFile2.exists()) {
						dr.addState(new int[]{android.R.attr.state_pressed}, getDrawable(imgFile2));
					}
					else {
						Logger.w(LOGTAG, "Pressed Home Icon does not exist: " + homePressedIcon);
					}
					// A StateListDrawable uses the first entry that matches: pressed goes first.
					dr.addState(new int[]{android.R.attr.state_enabled}, getDrawable(imgFile1));
					
					home.setImageDrawable(dr);
				}
				else {
					Logger.w(LOGTAG, "Home icon does not exist: " + homeIcon);
				}
			} catch(Exception e) {
				Logger.e(LOGTAG, "Error setting Home Icon: " + homeIcon +" and "+ homePressedIcon, e);
			}
			home.setScaleType(homeScale);
		}
		
		ImageView slider = (ImageView) root.findViewById(R.id.imgMenuSlide);
		// Any non-empty panel id, including "NULL", shows the slide-menu icon.
		if (sliderId != null) {
			slider.setVisibility(View.VISIBLE);
		}
		else {
			slider.setVisibility(View.GONE);
		}
		
		// The header is made visible only after all of its parts are set.
		root.setVisibility(View.VISIBLE);
	}
	
	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(File f) {
		return Drawable.createFromPath(f.getAbsolutePath());
	}

	private void parseXML(Element root) {
		try {
			// DOM getAttribute returns "" for an absent attribute, so the empty check also covers
			// a missing size.
			String r = root.getAttribute("size");
			
			if (r.equals("")) {
				Logger.w(LOGTAG, "size attribute missing on header tag, using default value of " + Integer.toString(headerSize));
			}
			else {
				// A non-numeric size throws, and the outer catch then stops parsing: later
				// children stay unread and headerSize stays at 48.
				headerSize = Integer.parseInt(r);
			}
			
			// Child nodes include text and comment nodes; only nodes with a matching name are cast
			// to Element.
			NodeList nodes = root.getChildNodes();
			
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				String tag = n.getNodeName();
				
				if (tag.equals("title")) {
					Element e = (Element) n;
					r = e.getAttribute("bgimg");
					// bgcolor is read only when bgimg is absent or "NULL", so a background image
					// makes the color ignored.
					if (r.equals("") || r.equals("NULL")) {
						r = e.getAttribute("bgcolor").trim();
						if (r.equals("") || r.equals("NULL")) {
							Logger.w(LOGTAG, "No bgcolor or bgimg attribute found");
						}
						else {
							try {
								// A parse failure is logged and leaves bkgColor null, so
								// updateView falls back to dark gray.
								bkgColor = Utils.parseColor(r);
							}
							catch (Exception e2) {
								Logger.w(LOGTAG, "Error parsing title background color: " + r);
							}
						}
					}
					else {
						bkgImage = r;
					}
					
					NodeList nList = e.getChildNodes();
					for (int j = 0; j < nList.getLength(); j++) {
						n = nList.item(j);
						if (n.getNodeName().equals("text")) {
							e = (Element) n;
							
							Node tempNode = e.getFirstChild();
							// The title is taken only when the first child is a text node; content
							// that starts with any other node type leaves it unset.
							if (tempNode != null && tempNode.getNodeType() == Node.TEXT_NODE) {
								title = e.getFirstChild().getNodeValue();
							}
							
							if (title == null) {
								Logger.w(LOGTAG, "Unable to find text under title/text element");
							}
							
							r = e.getAttribute("size");
							if (r.equals("") || r.equals("NULL")) {
								Logger.i(LOGTAG, "title/text element is missing size attribute, using 20 pt");
							}
							else {
								// A value that is not a float throws, and the outer catch then
								// aborts the rest of parseXML.
								titleSize = Float.parseFloat(r);
							}
							
							r = e.getAttribute("color").trim();
							if (r.equals("") || r.equals("NULL")) {
								Logger.w(LOGTAG, "title/text element is missing color attribute");
							}
							else {
								try {
									titleColor = Utils.parseColor(r);
								}
								catch (Exception e2) {
									Logger.w(LOGTAG, "Error parsing title/text color: " + r);
								}
							}
						}
						else if (n.getNodeName().equals("img")) {
							Element e2 = (Element) n;
							r = e2.getAttribute("loc");
							if (r.equals("") || r.equals("NULL")) {
								Logger.i(LOGTAG, "title/img element is empty or null");
							}
							else {
								// Setting titleImage makes updateView hide the text title.
								titleImage = r;
							}
						}
					}
				}
				else if (tag.equals("backIcon")) {
					Element e = (Element) n;
					r = e.getAttribute("img");
					if (r.equals("") || r.equals("NULL")) {
						Logger.w(LOGTAG, "backIcon element has no img attribute");
					}
					else {
						// img and clickImg are read independently; a clickImg without an img is
						// stored, but updateView uses it only when the img file exists.
						backIcon = r;
					}
					
					r = e.getAttribute("clickImg");
					if (r.equals("") || r.equals("NULL")) {
						Logger.w(LOGTAG, "backIcon element has no clickImg attribute");
					}
					else {
						backPressedIcon = r;
					}
					
					r = e.getAttribute("scale");
					if (!(r.equals("") || r.equals("NULL"))) {
						// Replaces the default only when a value is present.
						backScale = parseScale(r);
					}
				}
				else if (tag.equals("homeIcon")) {
					Element e = (Element) n;
					r = e.getAttribute("img");
					if (r.equals("") || r.equals("NULL")) {
						Logger.w(LOGTAG, "homeIcon element has no img attribute");
					}
					else {
						homeIcon = r;
					}
					
					r = e.getAttribute("clickImg");
					if (r.equals("") || r.equals("NULL")) {
						Logger.w(LOGTAG, "homeIcon element has no clickImg attribute");
					}
					else {
						homePressedIcon = r;
					}
					
					r = e.getAttribute("scale");
					if (!(r.equals("") || r.equals("NULL"))) {
						homeScale = parseScale(r);
					}
				}
				else if (tag.equals("panel")) {
					Element e = (Element) n;
					r = e.getAttribute("id");
					// Only an empty id is ignored here, so "NULL" is kept as an id.
					if (!r.equals("")) {
						sliderId = r;
					}
				}
			}
		}
		catch (Exception e) {
			// Fields parsed before the failure keep their values.
			Logger.e(LOGTAG, "Error using XML parser for header: " + e.getMessage(), e);
		}
	}

	public void release() {
	}
	
	/**
	 * Matches case-insensitively after lowercasing with Locale.US, so "FitXY" maps to FIT_XY. The
	 * center variants need underscores: "centerCrop" becomes "centercrop", is not recognised and
	 * yields FIT_CENTER with a warning.
	 */
	public static ImageView.ScaleType parseScale(String in) {
		String lower = in.toLowerCase(Locale.US);
		ImageView.ScaleType type;
		
		if (lower.equals("fitxy")) {
			type = ImageView.ScaleType.FIT_XY;
		}
		else if (lower.equals("fitcenter")) {
			type = ImageView.ScaleType.FIT_CENTER;
		}
		else if (lower.equals("fitstart")) {
			type = ImageView.ScaleType.FIT_START;
		}
		else if (lower.equals("fitend")) {
			type = ImageView.ScaleType.FIT_END;
		}
		else if (lower.equals("center")) {
			type = ImageView.ScaleType.CENTER;
		}
		else if (lower.equals("center_crop")) {
			type = ImageView.ScaleType.CENTER_CROP;
		}
		else if (lower.equals("center_inside")) {
			type = ImageView.ScaleType.CENTER_INSIDE;
		}
		else {
			Logger.w(LOGTAG, "Unknown scale type: " + in);
			type = ImageView.ScaleType.FIT_CENTER;
		}
		
		return type;
	}
	
	public int getHeaderSize() {
		return headerSize;
	}
	
	public ImageView.ScaleType getBkgScale() {
		return bkgScale;
	}
	
	public ImageView.ScaleType getBackScale() {
		return backScale;
	}
	
	public ImageView.ScaleType getHomeScale() {
		return homeScale;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getBackIcon() {
		return backIcon;
	}
	
	public String getHomeIcon() {
		return homeIcon;
	}
	
	public String getTitleImage() {
		return titleImage;
	}
	
	public Integer getTitleColor() {
		return titleColor;
	}
	
	public float getTitleSize() {
		return titleSize;
	}
	
	public String getBkgImage() {
		return bkgImage;
	}
	
	public Integer getBkgColor() {
		return bkgColor;
	}
	
	public String getHomePressedIcon() {
		return homePressedIcon;
	}
	
	public String getBackPressedIcon() {
		return backPressedIcon;
	}
	
	public String getSliderId() {
		return sliderId;
	}
}
