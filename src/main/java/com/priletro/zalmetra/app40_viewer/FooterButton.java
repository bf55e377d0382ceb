package com.priletro.zalmetra.app40_viewer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Button configured from an XML element: text, colors, icon and URL. Pressed and selected share
 * the "click" look; everything else uses the default look.
 */
public class FooterButton extends Button
{
	private static final String LOGTAG = "FooterButton";
	/**
	 * Vertical Pixel padding between text and icon
	 */
	public static final int imgPad = 3;
	/**
	 * Default title color
	 */
	public static final Integer defTitleColor = Color.BLACK;
	/**
	 * Default button color
	 */
	public static final Integer defBkgColor = Color.LTGRAY;
	/**
	 * Default title drawable
	 */
	public static final ColorDrawable defTitleColorDrawable = new ColorDrawable(defTitleColor);
	/**
	 * Default background color drawable
	 */
	public static final ColorDrawable defBkgColorDrawable = new ColorDrawable(defBkgColor);

	/**
	 * Keeps track of the largest icons sizes (regardless of state)
	 */
	private int maxWidth = -1;
	/**
	 * Keeps track of the largest icons sizes (regardless of state) 
	 */
	private int maxHeight = -1;

	/**
	 * If null, use default color, otherwise use this color when button is in default state
	 */
	Integer bkgColor = null;
	/**
	 * If null, use default color 
	 */
	Integer bkgClickColor = null;
	/**
	 * If null, use default color 
	 */
	Integer titleColor = null;
	/**
	 * If null, use default color 
	 */
	Integer titleClickColor = null;
	/**
	 * size of the text
	 */
	float size = 12f;
	/**
	 * text of the button
	 */
	String text = null;
	/**
	 * image file to use when not clicked
	 */
	String imgPath = null;
	/**
	 * image file to use when clicked
	 */
	String imgClickPath = null;
	/**
	 * URL of the button
	 */
	String urlPath = null;
	/**
	 * Whether the button's target is "_blank"
	 */
	boolean newWindow = false;
	
	
	public FooterButton(Context context)
	{
		super(context);
	}
	
	public FooterButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FooterButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public String getXMLText()
	{
		return text;
	}
	
	public float getSize()
	{
		return size;
	}
	
	public String getImgPath()
	{
		return imgPath;
	}
	
	public String getImgClickPath()
	{
		return imgClickPath;
	}
	
	public String getUrlPath()
	{
		return urlPath;
	}

	public boolean isNewWindow()
	{
		return newWindow;
	}

	/**
	 * Children are read before updateDrawables() because processImgTag sets the image paths it
	 * uses. An unparseable color leaves the field null, which means the default color.
	 */
	public void parseXML(Element root)
	{
		// The buttons are reused from page to page, so each parse starts from the defaults.
		bkgColor = bkgClickColor = titleColor = titleClickColor = null;
		size = 12f;
		text = imgPath = imgClickPath = urlPath = null;
		newWindow = false;
		maxWidth = maxHeight = -1;
		setText("");

		String temp = root.getAttribute("defaultcolor").trim();
		if (isValidAttrValue(temp))
		{
			try
			{
				bkgColor = Utils.parseColor(temp);
			}
			catch (IllegalArgumentException e)
			{
				Logger.w(LOGTAG, "Error parsing button color: "+temp);
			}
		}
		
		temp = root.getAttribute("clicked").trim();
		if (isValidAttrValue(temp))
		{
			try
			{
				bkgClickColor = Utils.parseColor(temp);
			}
			catch (IllegalArgumentException e)
			{
				Logger.w(LOGTAG, "Error parsing button click color: "+temp);
			}
		}

		temp = root.getAttribute("url").trim();
		if (!isValidAttrValue(temp))
		{
			Logger.w(LOGTAG, "Button has no URL set");
		}
		else
		{
			urlPath = temp;
		}
		temp = root.getAttribute("target").trim();
		if (isValidAttrValue(temp))
		{
			// Compared case-insensitively, so "_BLANK" also opens a new window.
			newWindow = temp.toLowerCase(Locale.US).equals("_blank");
		}
		
		
		NodeList nodes = root.getChildNodes();
		Node child = null;
		int nNodes = nodes.getLength();
		// Child names match case-insensitively. A later <text> or <img> overrides an earlier one.
		for (int idx = 0; idx < nNodes; idx++)
		{
			child = nodes.item(idx);
			if (child != null)
			{
				String name = child.getNodeName(); 
				if (name.equalsIgnoreCase("text"))
				{
					processTextElement((Element)child);
				}
				else if(name.equalsIgnoreCase("img"))
				{
					processImgTag((Element)child);
				}
			}
		}
		
		updateDrawables();
	}
	
	protected void processTextElement(Element element)
	{
		// Null only when the element has no children; the label is then empty.
		text = getChildText(element);
		if (text == null) setText("");
		else setText(text);
		
		// set font size
		String s = element.getAttribute("size").trim();
		if (isValidAttrValue(s))
		{
			try
			{
				size = Float.parseFloat(s);
			}
			catch (NumberFormatException e)
			{
				Logger.e(LOGTAG, "Invalid value specified for text size '"+s+"' using default of "+Float.toString(size));
			}
		}
		// TextView.setTextSize(float) takes scaled pixels (sp). A bad value keeps the default
		// size, 12.
		setTextSize(size);
		
		// set text colors
		// we have 2 values,  1. default color 2. click color
		ArrayList<int[]> states = new ArrayList<int[]>();
		ArrayList<Integer> colors = new ArrayList<Integer>();
		
		s = element.getAttribute("clickedcolor").trim();
		if (isValidAttrValue(s))
		{
			try
			{
				titleClickColor = Utils.parseColor(s);
				// ColorStateList uses the first spec that matches, so the click states must come
				// before the enabled entry. Otherwise the enabled color would always win.
				states.add(new int[]{android.R.attr.state_pressed});
				colors.add(titleClickColor);
				states.add(new int[]{android.R.attr.state_selected});
				colors.add(titleClickColor);
			}
			catch (IllegalArgumentException e)
			{
				Logger.w(LOGTAG, "Error parsing click color: "+s);
			}
		}
		// default/enabled state
		states.add(new int[]{android.R.attr.state_enabled});
		s = element.getAttribute("defaultcolor").trim();
		if (isValidAttrValue(s))
		{
			try
			{
				titleColor = Utils.parseColor(s);
				colors.add(titleColor);
			}
			catch (IllegalArgumentException e)
			{
				Logger.w(LOGTAG, "Error parsing title default color: "+s);
				colors.add(defTitleColor);
			}
		}
		else
		{
			colors.add(defTitleColor);
		}
		setTextColor(new ColorStateList(
				states.toArray(new int[states.size()][0]),
				Utils.toBaseIntArray(colors)));
	}
	
	protected void processImgTag(Element element)
	{
		String s = element.getAttribute("defaulturl").trim();
		if (isValidAttrValue(s))
		{
			imgPath = s;
		}

		s = element.getAttribute("clickedurl").trim();
		if (isValidAttrValue(s))
		{
			imgClickPath = s;
		}
	}
	
	protected boolean isValidAttrValue(String val)
	{
		// DOM getAttribute returns "" for a missing attribute. Both "" and "null" (any case) mean
		// "unset". The value must not be null.
		return !(val.equals("") || val.equalsIgnoreCase("null")); 
	}

	/**
	 * Joins the trimmed text nodes with no separator, so "Hi " + <b/> + " there" gives "Hithere".
	 * Returns "" when there are children but no text nodes.
	 */
	protected String getChildText(Node parent)
	{
		NodeList nl = parent.getChildNodes();
		Node child = nl.item(0);
		if (child == null) return null;  // no children
		int nNodes = nl.getLength();
		StringBuilder data = new StringBuilder();
		int idx = 0;
		while (idx < nNodes)
		{
			if (child.getNodeType() == Node.TEXT_NODE)
			{
				data.append(child.getNodeValue().trim());
			}
			child = nl.item(++idx);
		}
		return data.toString();
	}

	/**
	 * Updates the compound drawable and background drawable based on current settings.
	 * Also takes care of scaling the images to the correct size while keeping this button
	 * the same size.
	 */
	protected void updateDrawables()
	{
		// create appropriate background drawable
		StateListDrawable bkg = new StateListDrawable();
		// 1st does pressed+selected,  2nd with no click color will always take default color as expected
		if (bkgClickColor != null)
		{
			// StateListDrawable also matches in insertion order, so pressed and selected are added
			// before enabled.
			ColorDrawable bkgClick = new ColorDrawable(bkgClickColor);
			bkg.addState(new int[]{android.R.attr.state_pressed}, bkgClick);
			bkg.addState(new int[]{android.R.attr.state_selected}, bkgClick);
		}
		ColorDrawable bkgEnabled = defBkgColorDrawable;
		if (bkgColor != null) bkgEnabled = new ColorDrawable(bkgColor);
		// default/enabled state
		bkg.addState(new int[]{android.R.attr.state_enabled}, bkgEnabled);
		
		// try and create icons
		StateListDrawable iconStates = null;
		if (imgPath != null)
		{
			File cache = Utils.getAppCache(getContext());
			// Image paths are relative to the app cache directory. The click image is used only
			// when the default image exists.
			File imgFile = new File(cache, imgPath);
			try
			{
				if (!imgFile.exists())
				{
					Logger.w(LOGTAG, "Icon does not exist: "+imgPath);
				}
				else
				{
					iconStates = new StateListDrawable();
					if (imgClickPath != null)
					{
						File clickImgFile = new File(cache, imgClickPath);
						if (clickImgFile.exists())
						{
							Drawable d = getDrawable(clickImgFile);
							maxWidth = Math.max(maxWidth, d.getIntrinsicWidth());
							maxHeight = Math.max(maxHeight, d.getIntrinsicHeight());
							iconStates.addState(new int[]{android.R.attr.state_pressed}, d);
							iconStates.addState(new int[]{android.R.attr.state_selected}, d);
						}
						else
						{
							Logger.w(LOGTAG, "ClickIcon does not exist: "+imgClickPath);
						}
					}
					Drawable d = getDrawable(imgFile);
					maxWidth = Math.max(maxWidth, d.getIntrinsicWidth());
					maxHeight = Math.max(maxHeight, d.getIntrinsicHeight());
					iconStates.addState(new int[]{android.R.attr.state_enabled}, d);
				}
			}
			catch (Exception e)
			{
				// Any failure drops all icons rather than showing only one state.
				Logger.e(LOGTAG, "Error setting icon for: " + imgPath, e);
				iconStates = null;
			}
		}
		
		// set bounds/scale the images
		setupBounds(bkg, iconStates, getWidth(), getHeight());

		// update compound drawables/background
		setBackgroundDrawable(bkg);
		// The icon goes in the top slot; onLayout reads it back from compounds[1].
		setCompoundDrawables(null, iconStates, null, null);
		invalidate();
	}

	/**
	 * Loads a drawable from the given file.
	 */
	public static Drawable getDrawable(File f)
	{
		return Drawable.createFromPath(f.getAbsolutePath());
	}

	/**
	 * Configures the bounds of the background and icon drawables for the given dims,
	 * scaling the icon to fit beside the text.
	 */
	protected void setupBounds(Drawable bkg, Drawable img, int totalWidth, int totalHeight)
	{
		if (bkg != null)
		{
			bkg.setBounds(0, 0, totalWidth, totalHeight);
		}
		if (img != null)
		{
			int origWidth = maxWidth;
			int origHeight = maxHeight;
			// determine scale factor necessary to fit original bitmap to the available size
			int availHeightforImg = (int)(totalHeight - getTextSize() - imgPad);
			// Keeps the aspect ratio. Example: icon 48x48, width 80, avail 73 gives min(1.67,
			// 1.52) = 1.52, so bounds are 73x73.
			double scaleFactor = Math.min((double)totalWidth / origWidth, (double)availHeightforImg / origHeight);

			int newWidth = (int)(origWidth * scaleFactor);
			int newHeight = (int)(origHeight * scaleFactor);
			img.setBounds(0, 0, newWidth, newHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (!changed)
		{
			// not changing anything, let super handle it
			super.onLayout(changed, left, top, right, bottom);
			return;
		}

		int width = right - left;
		int height = bottom - top;

		Drawable bkg = getBackground();
		Drawable[] compounds = getCompoundDrawables();
		Drawable img = null;
		// getCompoundDrawables() returns four entries in the order left, top, right, bottom.
		if (compounds != null && compounds.length > 0)
		{
			img = compounds[1]; // we only use the top compound drawable
		}

		// reconfigure bounds
		setupBounds(bkg, img, width, height);

		//update drawables
		setBackgroundDrawable(bkg);
		setCompoundDrawables(null, img, null, null);

		super.onLayout(changed, left, top, right, bottom);
	}
}
