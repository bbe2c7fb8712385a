/*
 * A clickable list item for a smart-plug schedule editor that shows a time label and a state icon.
 * The constructor merges the chrono_editor_item layout into the view and finds its two children.
 * On the first construction in the process it also loads five icons into a table that every
 * instance shares. setText and setState store the value and push it to the child view, and
 * setState picks the icon by using the state as an index into that table, so the state must be 0
 * to 4.
 */
package com.dornevia.whitebox.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevia.whitebox.R;

public class SmartPlugChronoEditorItem extends RelativeLayout
{
	/**
	 * Shared by all instances and filled once; the entry at index i is the icon for state i.
	 */
	protected static final Drawable[] chronoDrawables = new Drawable[5];
	protected static boolean drawablesLoaded = false;

	protected String text = "";
	protected int state;
	protected TextView itemTime;
	protected ImageView itemState;

	/**
	 * chrono_editor_item is a merge layout, which the item's constructor merges into itself.
	 */
	public static SmartPlugChronoEditorItem inflate(ViewGroup parent)
	{
		return new SmartPlugChronoEditorItem(parent.getContext());
	}

	public SmartPlugChronoEditorItem(Context c)
	{
		this(c, null);
	}

	public SmartPlugChronoEditorItem(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SmartPlugChronoEditorItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// The flag is set before loading, so later instances skip the five lookups and reuse the
		// same Drawable objects.
		if (!drawablesLoaded)
		{
			drawablesLoaded = true;

			chronoDrawables[0] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_smart_plug_off);
			chronoDrawables[1] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_smart_plug_off_plus);
			chronoDrawables[2] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_smart_plug_on);
			chronoDrawables[3] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_smart_plug_on_plus);
			chronoDrawables[4] = ContextCompat.getDrawable(getContext(), R.drawable.chrono_smart_plug_random);
		}
		// Attaching to this view merges the layout's children into it, so the findViewById calls
		// below can reach them.
		LayoutInflater.from(context).inflate(R.layout.chrono_editor_item, this, true);

		itemTime = (TextView) findViewById(R.id.itemTime);
		itemState = (ImageView) findViewById(R.id.itemState);

		setClickable(true);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Looks the children up again and reapplies the stored text, so text set before inflation
		// finished still appears.
		itemTime = (TextView) findViewById(R.id.itemTime);
		itemState = (ImageView) findViewById(R.id.itemState);

		itemTime.setText(text);
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
		if (itemTime != null)
			itemTime.setText(text);
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
		if (itemState != null)
			itemState.setImageDrawable(chronoDrawables[state]);
	}
}
