/*
 * Wires the seven view fields of the heating chrono settings fragment to views under a given root,
 * and clears them again, as ButterKnife's ViewBinder. bind finds each id with findRequiredView,
 * which fails when the id is absent, then casts the view to the field's declared type. unbind
 * nulls every field.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.dornevia.whitebox.R;

public class ThermostatHeatingChronoSettingsFragment$$ViewBinder<T extends ThermostatHeatingChronoSettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One scratch variable is reused for each lookup. The id and field description are passed
    // again to castView for its error message.
    View view;
    view = finder.findRequiredView(source, R.id.etAntifreeze, "field 'etAntifreeze'");
    target.etAntifreeze = finder.castView(view, R.id.etAntifreeze, "field 'etAntifreeze'");
    view = finder.findRequiredView(source, R.id.etEco, "field 'etEco'");
    target.etEco = finder.castView(view, R.id.etEco, "field 'etEco'");
    view = finder.findRequiredView(source, R.id.etComfort, "field 'etComfort'");
    target.etComfort = finder.castView(view, R.id.etComfort, "field 'etComfort'");
    view = finder.findRequiredView(source, R.id.etComfort1, "field 'etComfort1'");
    target.etComfort1 = finder.castView(view, R.id.etComfort1, "field 'etComfort1'");
    view = finder.findRequiredView(source, R.id.etComfort2, "field 'etComfort2'");
    target.etComfort2 = finder.castView(view, R.id.etComfort2, "field 'etComfort2'");
    view = finder.findRequiredView(source, R.id.rbAntifreeze, "field 'rbAntifreeze'");
    target.rbAntifreeze = finder.castView(view, R.id.rbAntifreeze, "field 'rbAntifreeze'");
    view = finder.findRequiredView(source, R.id.rbEco, "field 'rbEco'");
    target.rbEco = finder.castView(view, R.id.rbEco, "field 'rbEco'");
  }

  /**
   * Must null each field that bind sets, so a view field added to bind also needs a line here.
   */
  @Override
  public void unbind(T target) {
    target.etAntifreeze = null;
    target.etEco = null;
    target.etComfort = null;
    target.etComfort1 = null;
    target.etComfort2 = null;
    target.rbAntifreeze = null;
    target.rbEco = null;
  }
}
