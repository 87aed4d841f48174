/*
 * Holds the display state of one list row: texts, image sources, flags and input settings that the
 * owner sets and ItemControl.refresh reads according to the row's style. Strings default to empty,
 * ids and progress to 0, and the visible and enabled flags to true, so a fresh state renders
 * without null checks.
 */
package com.drarano.mydlink.common;

import android.graphics.Bitmap;

public class ItemState
{
	private String title = "";
	private String subtitle = "";
	private int imageRes = 0;
	private Bitmap bitmap = null;
	private int rightImageRes = 0;
	private Bitmap extraBitmap = null;
	private int secondImageRes = 0;
	private int thirdImageRes = 0;
	/**
	 * Controls the indicator view of the odd styles 5, 7 and 11, not the visibility of the whole
	 * row.
	 */
	private boolean visible = true;
	private boolean loading = false;
	private String inputText = "";
	/**
	 * Shown only while the input text is empty.
	 */
	private String hint = "";

	private boolean password = false;
	/**
	 * Becomes the LengthFilter limit on input styles 6 and 7.
	 */
	private int maxLength = 100;
	/**
	 * Passed straight to the progress bar, which clamps it to its own range.
	 */
	private int progress = 0;

	/**
	 * When false, ItemControl greys the text or progress and clears the row's click and key
	 * listeners.
	 */
	private boolean enabled = true;
	
	private static int type;
	
	public void setRightImageRes(int res)
	{
		rightImageRes = res;
	}
	
	public void setSecondImageRes(int secondImageRes)
	{
		this.secondImageRes = secondImageRes;
	}

	public void setThirdImageRes(int thirdImageRes)
	{
		this.thirdImageRes = thirdImageRes;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setLoading(boolean loading)
	{
		this.loading = loading;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getTitle()
	{
		return subtitle;
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getHint()
	{
		return hint;
	}

	public String getInputText()
	{
		return inputText;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	public int getImageRes()
	{
		return imageRes;
	}

	public int getMaxLength() { return maxLength; }
	public int getProgress() { return progress; }

	public int getRightImageRes()
	{
		return rightImageRes;
	}
	
	public int getSecondImageRes()
	{
		return secondImageRes;
	}

	public int getThirdImageRes()
	{
		return thirdImageRes;
	}
	
	public String getSubtitle()
	{
		return title;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public boolean isPassword() { return password; }
	
	public boolean isVisible()
	{
		return visible;
	}

	public boolean isLoading()
	{
		return loading;
	}
	
	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}
	
	public void setType(int type)
	{
		ItemState.type = type;
	}

	public void setHint(String hint)
	{
		this.hint = hint;
	}

	public void setInputText(String text)
	{
		this.inputText = text;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
	
	public void setImageRes(int resId)
	{
		imageRes = resId;
	}
	
	public void setMaxLength(int l) { maxLength = l; }
	
	public void setPassword(boolean enabled) { password = enabled; }
	
	public void setProgress(int p) { progress = p; }
}
