/*
 * Connects the smart meter fragment's thirteen view fields to views in its inflated layout, and
 * disconnects them again. bind looks up each id in the source through the ButterKnife finder and
 * casts the result to the field's declared type. unbind sets the same thirteen fields to null.
 * bind must run before the fragment touches any of these fields, and the fragment's fields stay
 * null after unbind.
 */
package com.dornevia.whitebox.core.devices.smartmeter.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.dornevia.whitebox.R;

/**
 * The bound fields have no access modifier, so this binder can only assign them because it sits in
 * the fragment's package; the type bound lets it also serve subclasses of the fragment.
 */
public class SmartMeterMainFragment$$ViewBinder<T extends SmartMeterMainFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing id makes findRequiredView fail rather than return null, and the quoted text names
    // the field in that failure message.
    view = finder.findRequiredView(source, R.id.connecting, "field 'connecting'");
    // castView checks that the view matches the field's type, for example that powerLcd really is
    // a PowerLcdView.
    target.connecting = finder.castView(view, R.id.connecting, "field 'connecting'");
    view = finder.findRequiredView(source, R.id.proximityContainer, "field 'proximityContainer'");
    target.proximityContainer = finder.castView(view, R.id.proximityContainer, "field 'proximityContainer'");
    view = finder.findRequiredView(source, R.id.statusBar, "field 'statusBar'");
    target.statusBar = finder.castView(view, R.id.statusBar, "field 'statusBar'");
    view = finder.findRequiredView(source, R.id.demoModeAlert, "field 'demoModeAlert'");
    target.demoModeAlert = finder.castView(view, R.id.demoModeAlert, "field 'demoModeAlert'");
    view = finder.findRequiredView(source, R.id.tvProximityCount, "field 'tvProximityCount'");
    target.tvProximityCount = finder.castView(view, R.id.tvProximityCount, "field 'tvProximityCount'");
    view = finder.findRequiredView(source, R.id.proximityInfo, "field 'proximityInfo'");
    target.proximityInfo = finder.castView(view, R.id.proximityInfo, "field 'proximityInfo'");
    view = finder.findRequiredView(source, R.id.ivProximity, "field 'ivProximity'");
    target.ivProximity = finder.castView(view, R.id.ivProximity, "field 'ivProximity'");
    view = finder.findRequiredView(source, R.id.tvHint, "field 'tvHint'");
    target.tvHint = finder.castView(view, R.id.tvHint, "field 'tvHint'");
    view = finder.findRequiredView(source, R.id.lcdContainer, "field 'lcdContainer'");
    target.lcdContainer = finder.castView(view, R.id.lcdContainer, "field 'lcdContainer'");
    view = finder.findRequiredView(source, R.id.powerLcd, "field 'powerLcd'");
    target.powerLcd = finder.castView(view, R.id.powerLcd, "field 'powerLcd'");
    view = finder.findRequiredView(source, R.id.cost, "field 'cost'");
    target.cost = finder.castView(view, R.id.cost, "field 'cost'");
    view = finder.findRequiredView(source, R.id.energy, "field 'energy'");
    target.energy = finder.castView(view, R.id.energy, "field 'energy'");
    view = finder.findRequiredView(source, R.id.energyCounterInfo, "field 'energyCounterInfo'");
    target.energyCounterInfo = finder.castView(view, R.id.energyCounterInfo, "field 'energyCounterInfo'");
  }

  /**
   * Clearing every field releases the views of a discarded layout, so any later read of these
   * fields sees null until bind runs again.
   */
  @Override public void unbind(T target) {
    target.connecting = null;
    target.proximityContainer = null;
    target.statusBar = null;
    target.demoModeAlert = null;
    target.tvProximityCount = null;
    target.proximityInfo = null;
    target.ivProximity = null;
    target.tvHint = null;
    target.lcdContainer = null;
    target.powerLcd = null;
    target.cost = null;
    target.energy = null;
    target.energyCounterInfo = null;
  }
}
