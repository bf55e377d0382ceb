package com.priletro.zalmetra.app40_viewer;

import android.view.View;
import android.widget.LinearLayout;

import zalmetra.sec.mta5405.R;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FooterNav
{
	private static final String LOGTAG = "FooterNav";
	
	/**
	 * Used to map button number to the appropriate button objects
	 */
	static final int[] btnIDs = { R.id.btnFooter1, R.id.btnFooter2, R.id.btnFooter3, R.id.btnFooter4, R.id.btnFooter5 };

	/**
	 * height of the footer in resolution independent pixels
	 */
	float size = 40f;
	/**
	 * Number of footer buttons that are active
	 */
	int nButtons = 0;
	/**
	 * Activity that hosts the footer
	 */
	WebShellActivity activity;

	public FooterNav(WebShellActivity activity, Element node)
	{
		Logger.i(LOGTAG, "Parsing footer");
		this.activity = activity;
		
		String s = node.getAttribute("size");
		// Only the exact "NULL" counts as unset here. A non-numeric size throws
		// NumberFormatException out of the constructor.
		if (!s.equals("") && !s.equals("NULL")) size = Float.parseFloat(s);
		else
		{
			Logger.w(LOGTAG, "No size set for footer, using default of "+Float.toString(size));
		}
		NodeList nodes = node.getChildNodes();
		nButtons = 0;
		for (int idx = 0; idx < nodes.getLength(); idx++)
		{
			// Matched case-sensitively, unlike the children read by FooterButton.
			// Only the first five buttons have a place in the footer.
			if (nodes.item(idx).getNodeName().equals("button") && nButtons < btnIDs.length)
			{
				FooterButton b = (FooterButton)activity.findViewById(btnIDs[nButtons++]);
				b.parseXML((Element)nodes.item(idx));
			}
		}
	}

	/**
	 * Forces all the footer buttons to keep their buttons updated to display the proper states
	 * and images.
	 */
	public void updateView(LinearLayout footerLayout, String url)
	{
		float scale = footerLayout.getContext().getResources().getDisplayMetrics().density;
		// Set the height of the view to the appropraite size
		int heightInPx = (int)(size * scale);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)footerLayout.getLayoutParams();
		params.height = heightInPx;
		
		if (nButtons == 0)
		{			
			Logger.v(LOGTAG, "No footer buttons specified, not displaying footer nav");
			footerLayout.setVisibility(View.GONE);
		}
		else
		{
			footerLayout.setVisibility(View.VISIBLE);
			// need to go thru each button and finalize it's state
			for (int i = 0; i < btnIDs.length; i++)
			{
				FooterButton b = (FooterButton)footerLayout.findViewById(btnIDs[i]);
				if (i < nButtons)
				{
					b.setVisibility(View.VISIBLE);
					// Reset first so a button selected for the previous page doesn't stay
					// selected.
					b.setSelected(false);// we manually update the selected status for internal links
					// only true internal links can be selected!
					String buttonURL = b.getUrlPath();
					// A URL without ":" has no scheme and is treated as a file in the app cache.
					// It is selected when its absolute path equals url, ignoring case.
					if (url != null && buttonURL != null && !buttonURL.contains(":"))
					{
						File targetFile = new File(Utils.getAppCache(activity), buttonURL);
						if (url.equalsIgnoreCase(targetFile.getAbsolutePath()))
						{
							b.setSelected(true);
						}
					}
				}
				else
				{
					// hide the buttons that aren't used
					b.setVisibility(View.GONE);
				}
			}
			footerLayout.invalidate();
			footerLayout.requestLayout();
		}
	}
	
	public float getSize()
	{
		return size;
	}

	public void release()
	{
		// Drops the activity reference so the activity can be garbage collected.
		activity = null;
	}
}
