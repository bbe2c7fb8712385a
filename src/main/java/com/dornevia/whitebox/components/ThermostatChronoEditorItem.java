/*
 * Abstract base for thermostat schedule items that show a time label and a state icon. Each
 * subclass fills chronoDrawables in initializeDrawable, which the constructor calls before merging
 * the chrono_editor_item layout and finding its two children. setState then shows
 * chronoDrawables[state], so the state must be an index that the subclass's table has filled.
 */
package com.dornevia.whitebox.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevia.whitebox.R;

public abstract class ThermostatChronoEditorItem extends RelativeLayout
{
	protected Drawable[] chronoDrawables;

	protected String text = "";
	protected int state;
	protected TextView itemTime;
	protected ImageView itemState;

	public static ThermostatChronoEditorItem inflate(ViewGroup parent)
	{
		ThermostatChronoEditorItem itemView = (ThermostatChronoEditorItem) LayoutInflater.from(
				parent.getContext()).inflate(R.layout.chrono_editor_item, parent, false);
		return itemView;
	}

	protected abstract void initializeDrawable();

	public ThermostatChronoEditorItem(Context c)
	{
		this(c, null);
	}

	public ThermostatChronoEditorItem(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ThermostatChronoEditorItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Must run before any setState call, since setState indexes chronoDrawables.
		initializeDrawable();
		LayoutInflater.from(context).inflate(R.layout.chrono_editor_item, this, true);

        itemTime = (TextView) findViewById(R.id.itemTime);
		itemState = (ImageView) findViewById(R.id.itemState);

		setClickable(true);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Finds the children again and reapplies the stored text once inflation from XML
		// completes.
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
		// Stores the state even before the icon view exists; the icon changes only once itemState
		// is set.
		if (itemState != null)
			itemState.setImageDrawable(chronoDrawables[state]);
	}
}
