/*
 * Binds one list row to an ItemState. The row's style number, read from the ListItem, does three
 * jobs: it picks a layout in getLayoutRes, it decides which child views findViews looks up, and it
 * decides which of those views refresh fills from the ItemState held as the item's data. Styles 0
 * to 13 form seven even/odd pairs that share view lookups and refresh logic, and each pair maps to
 * a base layout and its alternate. refresh ends by calling setListeners, which wires click, key
 * and text listeners to the views that were found, or clears them when the state is disabled. Each
 * step returns early while viewReady is false.
 */
package com.drarano.mydlink.common;

import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.framework.ui.control.ListItem;
import com.drarano.framework.ui.control.ListItemView;

public class ItemControl extends ListItemView
{
	/**
	 * Each view field stays null unless findViews looks it up for the current style pair, so
	 * setListeners null-checks every one before wiring it.
	 */
	private ImageView leftImageView = null;

	private TextView titleView = null;

	private TextView subtitleView = null;

	private ImageView rightImageView = null;

	/**
	 * The second and third info images are found only for styles 4 and 5, and they never get click
	 * listeners.
	 */
	private ImageView extraImageView1 = null;

	private ImageView extraImageView2 = null;

	private EditText inputField = null;

	/**
	 * Found only for the odd styles 5, 7 and 11. refresh switches it between VISIBLE and
	 * INVISIBLE, so its space in the layout stays reserved.
	 */
	private View indicatorView = null;
	
	/**
	 * Found only for styles 8 and 9.
	 */
	private ProgressBar progressBar = null;
	
	/**
	 * Found only for styles 10 and 11, where refresh shows it while the state is loading.
	 */
	private ProgressBar loadingBar = null;
	
	public ItemControl(Context context, ListItem lisItem,int num)
	{
		super(context, lisItem,num);
	}
	
	// Styles come in pairs; the odd style of a pair may also show an indicator view
	@Override
	protected void findViews()
	{
		// No lookup happens until viewReady is set, because rootView must already hold the layout
		// that getLayoutRes chose.
		if (viewReady == false)
		{
			return;
		}
		
		// Both styles of a pair look up the same ids, so both the base and the alternate layout
		// must contain them or the casts below store null.
		if (listItem.getStyle() == 0 || listItem.getStyle() == 1)
		{
			titleView = (TextView)rootView.findViewById(ViewIds.subjectText);
		}
		
		else if (listItem.getStyle() == 2 || listItem.getStyle() == 3)
		{
			titleView = (TextView)rootView.findViewById(ViewIds.titleText);
			subtitleView = (TextView)rootView.findViewById(ViewIds.selectText);
			// For styles 2 and 3 the select image acts as the left image, and setListeners reports
			// its clicks as EVENT_IMG_LEFT_CLICK.
			leftImageView = (ImageView)rootView.findViewById(ViewIds.selectImage);
		}
		
		else if (listItem.getStyle() == 4 || listItem.getStyle() == 5)
		{
			titleView = (TextView)rootView.findViewById(ViewIds.titleText);
			subtitleView = (TextView)rootView.findViewById(ViewIds.detailText);
			// infoImage1 is treated as the right image and gets a click listener reporting
			// EVENT_IMG_RIGHT_CLICK.
			rightImageView = (ImageView)rootView.findViewById(ViewIds.infoImage1);
			extraImageView1 = (ImageView)rootView.findViewById(ViewIds.infoImage2);
			extraImageView2 = (ImageView)rootView.findViewById(ViewIds.infoImage3);
			
			if (listItem.getStyle() == 5)
			{
				indicatorView = (View)rootView.findViewById(ViewIds.indicator);
			}
		}
		
		else if (listItem.getStyle() == 6 || listItem.getStyle() == 7)
		{
			titleView = (TextView)rootView.findViewById(ViewIds.titleText);
			inputField = (EditText)rootView.findViewById(ViewIds.inputEdit);
			if (listItem.getStyle() == 7)
			{
				indicatorView = (View)rootView.findViewById(ViewIds.indicator);
			}
		}
		
		else if (listItem.getStyle() == 8 || listItem.getStyle() == 9)
		{
			titleView = (TextView)rootView.findViewById(ViewIds.titleText);
			subtitleView = (TextView)rootView.findViewById(ViewIds.detailText);
			progressBar = (ProgressBar)rootView.findViewById(ViewIds.progressBar);
		}
		
		else if (listItem.getStyle() == 10 || listItem.getStyle() == 11)
		{
			loadingBar = (ProgressBar)rootView.findViewById(ViewIds.loadingBar);
			titleView = (TextView)rootView.findViewById(ViewIds.titleText);
			
			if (listItem.getStyle() == 11)
			{
				indicatorView = (View)rootView.findViewById(ViewIds.indicator);
			}
		}
		
		else if (listItem.getStyle() == 12 || listItem.getStyle() == 13)
		{
			// Styles 12 and 13 find no titleView, so no title click listener is set for them. A
			// style outside 0 to 13 matches no branch and finds no views.
			leftImageView = (ImageView)rootView.findViewById(ViewIds.iconImage);
			subtitleView = (TextView)rootView.findViewById(ViewIds.iconText);
		}
	}
	
	@Override
	public void setListeners()
	{
		if (viewReady == false)
		{
			return;
		}
		
		// The cast assumes every ListItem shown through this control carries an ItemState as its
		// data.
		ItemState state = (ItemState)listItem.getData();
		
		// A disabled state removes click and key listeners left by an earlier call, so a reused
		// row stops reporting taps. Text watchers are not touched by this branch.
		if (state.isEnabled() == false)
		{
			if (rootView != null)
			{
				rootView.setOnClickListener(null);
			}
			
			if (titleView != null)
			{
				titleView.setOnClickListener(null);
			}
			
			if (leftImageView != null)
			{
				leftImageView.setOnClickListener(null);
			}
			
			if (rightImageView != null)
			{
				rightImageView.setOnClickListener(null);
			}
			
			if (inputField != null)
			{
				inputField.setOnKeyListener(null);
			}
			
			return ;
		}
		
		if (rootView != null)
		{
			// The row click reads the item id from the DeviceListAdapter.ViewHolder stored as the
			// root view's tag. The child views below instead carry the id as an Integer tag set
			// here.
			rootView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
					{
						DeviceListAdapter.ViewHolder holder = (DeviceListAdapter.ViewHolder)v.getTag();
						listener.onItemEvent(ListItem.ListItemEvent.EVENT_ITEM_CLICK, holder.itemId, null);
					}
				}
			});
		}
		
		if (titleView != null)
		{
			// The handler reads the id back from this tag when clicked, so the tag is set before
			// the listener and is refreshed with the current item id on every call.
			titleView.setTag((Integer)listItem.getId());
			titleView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
					{
						int id = ((Integer)v.getTag()).intValue();
						
						listener.onItemEvent(ListItem.ListItemEvent.EVENT_ITEM_CLICK, id, null);
					}
				}
			});
		}
		
		if (leftImageView != null)
		{
			leftImageView.setTag((Integer)listItem.getId());
			leftImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
					{
						int id = ((Integer)v.getTag()).intValue();
						
						listener.onItemEvent(ListItem.ListItemEvent.EVENT_IMG_LEFT_CLICK, id, null);
					}
				}
			});
		}
		
		if (rightImageView != null)
		{
			rightImageView.setTag((Integer)listItem.getId());
			rightImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
					{
						int id = ((Integer)v.getTag()).intValue();
						
						listener.onItemEvent(ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK, id, null);
					}
				}
			});
		}
		
		if (inputField != null)
		{
			inputField.setTag((Integer)listItem.getId());
			inputField.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Only Enter is handled: it hides the soft keyboard, then reports the field's
					// whole current text with EVENT_INPUT_TEXT. Returning true consumes the key,
					// so no newline reaches the field. Every other key returns false and is typed
					// normally.
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						InputMethodManager imm = (InputMethodManager)context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						if (listener != null)
						{
							int id = ((Integer)v.getTag()).intValue();
							String text = ((EditText)v).getText().toString();
							listener.onItemEvent(ListItem.ListItemEvent.EVENT_INPUT_TEXT, id, text);
						}
						
						return true;
					}
					
					return false;
				}
			});
			
			inputField.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
					// do nothing
				}
			
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// do nothing
				}
			
				@Override
				public void afterTextChanged(Editable s)
				{
					// Reports the whole text after every edit, using the same event as Enter. This
					// includes changes made by refresh through setText once a watcher has been
					// added.
					if (listener != null)
					{
						int id = ((Integer)inputField.getTag()).intValue();
						
						listener.onItemEvent(ListItem.ListItemEvent.EVENT_INPUT_TEXT, id, s.toString());
					}
				}
			});
		}
	}
	
	@Override
	protected int getLayoutRes()
	{
		// With no item yet, the info layout is used. The final return gives the same fallback for
		// any style outside 0 to 13.
		if (listItem == null)
		{
			return LayoutIds.itemInfo;
		}
		
		// Each even style maps to a base layout and the next odd style to its alternate; for
		// example, 6 gives itemInput and 7 gives itemInputAlt. findViews must look up only ids
		// present in the layout returned here.
		if (listItem.getStyle() == 0)
		{
			return LayoutIds.itemSubject;
		}
		
		else if (listItem.getStyle() == 2)
		{
			return LayoutIds.itemSelect;
		}
		
		else if (listItem.getStyle() == 4)
		{
			return LayoutIds.itemInfo;
		}
		
		else if (listItem.getStyle() == 6)
		{
			return LayoutIds.itemInput;
		}
		
		else if (listItem.getStyle() == 8)
		{
			return LayoutIds.itemProgress;
		}
		
		else if (listItem.getStyle() == 10)
		{
			return LayoutIds.itemButton;
		}
		
		else if (listItem.getStyle() == 12)
		{
			return LayoutIds.itemIcon;
		}
		
		else if (listItem.getStyle() == 1)
		{
			return LayoutIds.itemSubjectAlt;
		}
		
		else if (listItem.getStyle() == 3)
		{
			return LayoutIds.itemSelectAlt;
		}
		
		else if (listItem.getStyle() == 5)
		{
			return LayoutIds.itemInfoAlt;
		}
		
		else if (listItem.getStyle() == 7)
		{
			return LayoutIds.itemInputAlt;
		}
		
		else if (listItem.getStyle() == 9)
		{
			return LayoutIds.itemProgressAlt;
		}
		
		else if (listItem.getStyle() == 11)
		{
			return LayoutIds.itemButtonAlt;
		}
		
		else if (listItem.getStyle() == 13)
		{
			return LayoutIds.itemIconAlt;
		}
		
		return LayoutIds.itemInfo;
	}
	
	@Override
	public void refresh()
	{
		// Until the views are ready, the fields may be null and the branches below would
		// dereference them.
		if (viewReady == false)
		{
			return;
		}
		
		ItemState state = (ItemState)listItem.getData();
		
		// Each branch uses only the views that findViews found for the same style pair. A style
		// mismatch between the two would throw a NullPointerException here.
		if (listItem.getStyle() == 0 || listItem.getStyle() == 1)
		{
			titleView.setText(state.getSubtitle());
		}
		
		else if (listItem.getStyle() == 2 || listItem.getStyle() == 3)
		{
			titleView.setText(state.getSubtitle());
			subtitleView.setText(state.getTitle());
			
			// Image priority is a bitmap, then a positive resource id, then the default drawable.
			// A reused row therefore always has its image replaced, never left stale.
			if (state.getBitmap() != null)
			{
				leftImageView.setImageBitmap(state.getBitmap());
			}
			
			else if (state.getImageRes() > 0)
			{
				leftImageView.setImageResource(state.getImageRes());
			}
			
			else
			{
				leftImageView.setImageResource(DrawableIds.defaultImage);
			}
			
			state.setType(leftImageView.getWidth());
		}
		
		else if (listItem.getStyle() == 4 || listItem.getStyle() == 5)
		{
			titleView.setText(state.getSubtitle());
			
			// An empty second line is collapsed with GONE rather than shown blank. getTitle must
			// not return null here, or length() throws.
			if (state.getTitle().length() == 0)
			{
				subtitleView.setVisibility(View.GONE);
			}
			
			else
			{
				subtitleView.setVisibility(View.VISIBLE);
				subtitleView.setText(state.getTitle());
			}
			
			// Each of the three info images is shown only for a positive resource id and is
			// removed from the layout otherwise, so 0 hides it.
			if (state.getRightImageRes() > 0)
			{
				rightImageView.setVisibility(View.VISIBLE);
				rightImageView.setImageResource(state.getRightImageRes());
			}
			
			else
			{
				rightImageView.setVisibility(View.GONE);
			}
			
			if (state.getSecondImageRes() > 0)
			{
				extraImageView1.setVisibility(View.VISIBLE);
				extraImageView1.setImageResource(state.getSecondImageRes());
			}
			
			else
			{
				extraImageView1.setVisibility(View.GONE);
			}
			
			if (state.getThirdImageRes() > 0)
			{
				extraImageView2.setVisibility(View.VISIBLE);
				extraImageView2.setImageResource(state.getThirdImageRes());
			}
			
			else
			{
				extraImageView2.setVisibility(View.GONE);
			}
			
			if (listItem.getStyle() == 5)
			{
				if (state.isVisible() == true)
				{
					indicatorView.setVisibility(View.VISIBLE);
				}
				
				else
				{
					indicatorView.setVisibility(View.INVISIBLE);
				}
			}
			
			// The title colour follows the enabled flag on every refresh, so re-enabling a reused
			// row restores the normal colour.
			if (state.isEnabled() == false)
			{
				titleView.setTextColor(context.getResources().getColor(ColorIds.disabledText));
			}
			
			else
			{
				titleView.setTextColor(context.getResources().getColor(ColorIds.enabledText));
			}
		}
		
		else if (listItem.getStyle() == 6 || listItem.getStyle() == 7)
		{
			titleView.setText(state.getSubtitle());
			
			// Empty input text sets only the hint and leaves whatever text the field already
			// holds. Non-empty text replaces the field's text.
			if (state.getInputText().equals("") == true)
			{
				inputField.setHint(state.getHint());
			}
			
			else
			{
				inputField.setText(state.getInputText());
			}
			
			// Setting the plain transformation in the else branch undoes masking left from an
			// earlier refresh of a reused password row.
			if (state.isPassword() == true)
			{
				inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			
			else
			{
				inputField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}
			
			// A single LengthFilter replaces any filters the layout defined. With the default
			// maxLength of 100, typing stops at 100 characters.
			InputFilter[] filters = new InputFilter[1];
			
			filters[0] = new InputFilter.LengthFilter(state.getMaxLength());
			inputField.setFilters(filters);
			
			if (listItem.getStyle() == 7)
			{
				if (state.isVisible() == true)
				{
					indicatorView.setVisibility(View.VISIBLE);
				}
				
				else
				{
					indicatorView.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		else if (listItem.getStyle() == 8 || listItem.getStyle() == 9)
		{
			titleView.setText(state.getSubtitle());
			subtitleView.setText(state.getTitle());
			
			// ProgressBar clamps the value to the range 0 to max, so out-of-range progress shows
			// as empty or full.
			progressBar.setProgress(state.getProgress());
			
			if (state.isEnabled() == false)
			{
				titleView.setTextColor(context.getResources().getColor(ColorIds.disabledText));
				// SRC_IN paints the progress drawable gray while keeping its shape. The enabled
				// branch clears the filter so the normal colours return.
				progressBar.getProgressDrawable().setColorFilter(Color.GRAY,PorterDuff.Mode.SRC_IN);
			}
			
			else
			{
				titleView.setTextColor(context.getResources().getColor(ColorIds.enabledText));
				progressBar.getProgressDrawable().clearColorFilter();
			}
		}
		
		else if (listItem.getStyle() == 10 || listItem.getStyle() == 11)
		{
			// GONE removes the loading bar from the layout while idle, so the title can take its
			// space.
			if (state.isLoading() == true)
			{
				loadingBar.setVisibility(View.VISIBLE);
			}
			
			else
			{
				loadingBar.setVisibility(View.GONE);
			}
			
			titleView.setText(state.getSubtitle());
			
			if (listItem.getStyle() == 11)
			{
				if (state.isVisible() == true)
				{
					indicatorView.setVisibility(View.VISIBLE);
				}
				
				else
				{
					indicatorView.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		else if (listItem.getStyle() == 12 || listItem.getStyle() == 13)
		{
			// When imageRes is not positive, styles 12 and 13 keep whatever icon the view already
			// shows.
			if (state.getImageRes() > 0)
			{
				leftImageView.setImageResource(state.getImageRes());
			}
			
			subtitleView.setText(state.getTitle());
		}
		
		// Re-wiring after each refresh keeps listeners in line with the current enabled flag and
		// item id.
		setListeners();
	}
}
