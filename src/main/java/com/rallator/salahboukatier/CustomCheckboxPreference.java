/*
 * Checkbox preference that keeps the standard binding but lets its title wrap onto several lines.
 */
package com.rallator.salahboukatier;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/** The title of the CheckboxPreference should be allowed to go down several lines */
public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)  {
		super.onBindViewHolder(holder);
		// The title is found by the platform id android.R.id.title, and a layout without that view
		// is left unchanged.
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		if(titleView != null) {
			titleView.setSingleLine(false);
		}
	}
}
