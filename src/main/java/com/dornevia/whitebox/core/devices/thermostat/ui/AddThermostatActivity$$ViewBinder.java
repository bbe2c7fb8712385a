/*
 * Wires the add-thermostat screen's start button and label field to its layout. bind looks up each
 * required view by id, casts it into the target's field and routes start clicks to target.start().
 * unbind sets both fields back to null so the activity no longer holds the views.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dornevia.whitebox.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class AddThermostatActivity$$ViewBinder<T extends AddThermostatActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.start, "field 'start' and method 'start'");
    target.start = finder.castView(view, R.id.start, "field 'start'");
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap does not launch two add
    // tasks at once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.start();
      }
    });
    view = finder.findRequiredView(source, R.id.label, "field 'label'");
    target.label = finder.castView(view, R.id.label, "field 'label'");
  }

  @Override public void unbind(T target) {
    target.start = null;
    target.label = null;
  }
}
