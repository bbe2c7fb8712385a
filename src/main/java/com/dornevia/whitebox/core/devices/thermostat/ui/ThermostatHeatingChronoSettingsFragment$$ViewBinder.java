package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import butterknife.ButterKnife;

import com.dornevia.whitebox.R;

public class ThermostatHeatingChronoSettingsFragment$$ViewBinder<T extends ThermostatHeatingChronoSettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.etAntifreeze, "field 'etAntifreeze'");
    target.etAntifreeze = (EditText) finder.castView(view, R.id.etAntifreeze, "field 'etAntifreeze'");
    view = (View) finder.findRequiredView(source, R.id.etEco, "field 'etEco'");
    target.etEco = (EditText) finder.castView(view, R.id.etEco, "field 'etEco'");
    view = (View) finder.findRequiredView(source, R.id.etComfort, "field 'etComfort'");
    target.etComfort = (EditText) finder.castView(view, R.id.etComfort, "field 'etComfort'");
    view = (View) finder.findRequiredView(source, R.id.etComfort1, "field 'etComfort1'");
    target.etComfort1 = (EditText) finder.castView(view, R.id.etComfort1, "field 'etComfort1'");
    view = (View) finder.findRequiredView(source, R.id.etComfort2, "field 'etComfort2'");
    target.etComfort2 = (EditText) finder.castView(view, R.id.etComfort2, "field 'etComfort2'");
    view = (View) finder.findRequiredView(source, R.id.rbAntifreeze, "field 'rbAntifreeze'");
    target.rbAntifreeze = (RadioButton) finder.castView(view, R.id.rbAntifreeze, "field 'rbAntifreeze'");
    view = (View) finder.findRequiredView(source, R.id.rbEco, "field 'rbEco'");
    target.rbEco = (RadioButton) finder.castView(view, R.id.rbEco, "field 'rbEco'");
  }

  @Override
  public void unbind(T target) {
    // Clears every bound reference. Code touching these fields after unbinding sees null.
    target.etAntifreeze = null;
    target.etEco = null;
    target.etComfort = null;
    target.etComfort1 = null;
    target.etComfort2 = null;
    target.rbAntifreeze = null;
    target.rbEco = null;
  }
}
