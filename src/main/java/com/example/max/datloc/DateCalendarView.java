/*
 * A vertically scrolling RecyclerView that hosts a DayPickerAdapter for picking days. The
 * constructor sets layout and style attributes. setController must run before selectDay or
 * getSelectedDays, because it creates the adapter they use.
 */
package com.example.max.datloc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DateCalendarView extends RecyclerView
{
	protected Context context;
	protected int dayOffset = 0;
	protected int monthOffset = 0;
	protected DayPickerAdapter adapter;
	private DatePickerController controller;
	private TypedArray styleAttributes;

	public DateCalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);

		// In the layout editor none of this runs, so styleAttributes and context stay null.
		if (!isInEditMode())
		{
			styleAttributes = context.obtainStyledAttributes(attrs, R.styleable.DayPickerView);

			setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			LinearLayoutManager layoutManager = new LinearLayoutManager(context);
			// Stacking from the end fills the list from the bottom, so the last items are shown
			// first.
			layoutManager.setStackFromEnd(true);
			setLayoutManager(layoutManager);

			this.context = context;

			setVerticalScrollBarEnabled(false);
			setFadingEdgeLength(0);
		}
	}

	/**
	 * Hands the value to the adapter as a Day; it throws NullPointerException if setController has
	 * not run yet.
	 */
	public final void selectDay(long value)
	{
		adapter.setSelectedDay(new DayPickerAdapter.Day(value));
		adapter.setSelectedDay(new DayPickerAdapter.Day(value));
	}

	protected DatePickerController getController()
	{
		return controller;
	}

	/**
	 * The adapter is built only on the first call, with the style attributes read in the
	 * constructor. Later calls keep that adapter and update only the controller field.
	 */
	public void setController(DatePickerController controller)
	{
		this.controller = controller;
		if (adapter == null)
		{
			adapter = new DayPickerAdapter(getContext(), this.controller, styleAttributes);
		}

		adapter.notifyDataSetChanged();
		setAdapter(adapter);
	}

	public DayPickerAdapter.DaySelection<DayPickerAdapter.Day> getSelectedDays()
	{
		return adapter.selectedDays;
	}

	protected TypedArray getTypedArray()
	{
		return styleAttributes;
	}
}
