/*
 * Binds four views of the cooling settings screen by resource id to fields of the fragment and
 * sets those fields back to null on unbind. ButterKnife.bind in the fragment's onCreateView runs
 * this binding.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.dornevia.whitebox.R;

public class ThermostatCoolingChronoSettingsFragment$$ViewBinder<T extends com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatCoolingChronoSettingsFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView fails if the view is not in the layout, and castView turns the found
   * view into the field's type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etEco, "field 'etEco'");
    target.etEco = finder.castView(view, R.id.etEco, "field 'etEco'");
    view = finder.findRequiredView(source, R.id.etComfort, "field 'etComfort'");
    target.etComfort = finder.castView(view, R.id.etComfort, "field 'etComfort'");
    view = finder.findRequiredView(source, R.id.rbOff, "field 'rbOff'");
    target.rbOff = finder.castView(view, R.id.rbOff, "field 'rbOff'");
    view = finder.findRequiredView(source, R.id.rbEco, "field 'rbEco'");
    target.rbEco = finder.castView(view, R.id.rbEco, "field 'rbEco'");
  }

  /**
   * Clears the four fields so the fragment no longer holds the views.
   */
  @Override public void unbind(T target) {
    target.etEco = null;
    target.etComfort = null;
    target.rbOff = null;
    target.rbEco = null;
  }
}
