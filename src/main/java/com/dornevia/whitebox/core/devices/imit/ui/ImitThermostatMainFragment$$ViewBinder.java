/*
 * Connects ImitThermostatMainFragment to its inflated layout. bind looks up each view id, stores
 * the view in the matching package-visible field and attaches click handlers to the two mode
 * buttons. unbind clears those fields again. bind must run before the fragment reads any bound
 * field.
 */
package com.dornevia.whitebox.core.devices.imit.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dornevia.whitebox.R;

/**
 * T is bounded by ImitThermostatMainFragment, so the same binder also serves subclasses that reuse
 * these fields.
 */
public class ImitThermostatMainFragment$$ViewBinder<T extends ImitThermostatMainFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * For each field, findRequiredView finds the view in source, and castView converts it to the
   * field's declared type. The quoted description is the text ButterKnife puts in its error
   * message if the id is absent or the view has the wrong type, so a layout change shows up here
   * at bind time rather than as a later null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.connecting, "field 'connecting'");
    target.connecting = finder.castView(view, R.id.connecting, "field 'connecting'");
    view = finder.findRequiredView(source, R.id.modeButtonGrayer, "field 'modeButtonGrayer'");
    // modeButtonGrayer is declared as a plain View, so the found view is assigned directly without
    // a cast.
    target.modeButtonGrayer = view;
    view = finder.findRequiredView(source, R.id.statusBar, "field 'statusBar'");
    target.statusBar = finder.castView(view, R.id.statusBar, "field 'statusBar'");
    // The layout id roomTemperatureContainer feeds the field sbRoomTemperatureContainer, so
    // renaming either side means updating both this pair and the @Bind annotation.
    view = finder.findRequiredView(source, R.id.roomTemperatureContainer, "field 'sbRoomTemperatureContainer'");
    target.sbRoomTemperatureContainer = finder.castView(view, R.id.roomTemperatureContainer, "field 'sbRoomTemperatureContainer'");
    view = finder.findRequiredView(source, R.id.sbSetTemperatureContainer, "field 'sbSetTemperatureContainer'");
    target.sbSetTemperatureContainer = finder.castView(view, R.id.sbSetTemperatureContainer, "field 'sbSetTemperatureContainer'");
    view = finder.findRequiredView(source, R.id.setTemperatureContainer, "field 'setTemperatureContainer'");
    target.setTemperatureContainer = finder.castView(view, R.id.setTemperatureContainer, "field 'setTemperatureContainer'");
    view = finder.findRequiredView(source, R.id.proximityContainer, "field 'proximityContainer'");
    target.proximityContainer = finder.castView(view, R.id.proximityContainer, "field 'proximityContainer'");
    view = finder.findRequiredView(source, R.id.tvRoomTemperature, "field 'tvRoomTemperature'");
    target.tvRoomTemperature = finder.castView(view, R.id.tvRoomTemperature, "field 'tvRoomTemperature'");
    view = finder.findRequiredView(source, R.id.tvSetTemperature, "field 'tvSetTemperature'");
    target.tvSetTemperature = finder.castView(view, R.id.tvSetTemperature, "field 'tvSetTemperature'");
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
    view = finder.findRequiredView(source, R.id.commandProgressWheel, "field 'commandProgressWheel'");
    target.commandProgressWheel = finder.castView(view, R.id.commandProgressWheel, "field 'commandProgressWheel'");
    view = finder.findRequiredView(source, R.id.chronoStateBig, "field 'chronoStateBig'");
    target.chronoStateBig = finder.castView(view, R.id.chronoStateBig, "field 'chronoStateBig'");
    view = finder.findRequiredView(source, R.id.stateIcon, "field 'stateIcon'");
    target.stateIcon = finder.castView(view, R.id.stateIcon, "field 'stateIcon'");
    view = finder.findRequiredView(source, R.id.stateModifier, "field 'stateModifier'");
    target.stateModifier = finder.castView(view, R.id.stateModifier, "field 'stateModifier'");
    // The description names both the field and the click method, because this one lookup serves
    // the field assignment and the listener below.
    view = finder.findRequiredView(source, R.id.btChrono, "field 'btChrono' and method 'modeChrono'");
    target.btChrono = finder.castView(view, R.id.btChrono, "field 'btChrono'");
    // DebouncingOnClickListener discards a click that arrives too soon after the previous one, so
    // a quick double tap calls modeChrono once. The handler ignores the clicked view and calls the
    // fragment directly.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.modeChrono();
      }
    });
    view = finder.findRequiredView(source, R.id.btManual, "field 'btManual' and method 'modeManual'");
    target.btManual = finder.castView(view, R.id.btManual, "field 'btManual'");
    // Same debounced wiring as btChrono, routed to modeManual.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.modeManual();
      }
    });
  }

  /**
   * unbind nulls every field that bind set, so the fragment stops holding views from a destroyed
   * layout. It does not touch the click listeners, which stay on the views themselves.
   */
  @Override public void unbind(T target) {
    target.connecting = null;
    target.modeButtonGrayer = null;
    target.statusBar = null;
    target.sbRoomTemperatureContainer = null;
    target.sbSetTemperatureContainer = null;
    target.setTemperatureContainer = null;
    target.proximityContainer = null;
    target.tvRoomTemperature = null;
    target.tvSetTemperature = null;
    target.demoModeAlert = null;
    target.tvProximityCount = null;
    target.proximityInfo = null;
    target.ivProximity = null;
    target.tvHint = null;
    target.commandProgressWheel = null;
    target.chronoStateBig = null;
    target.stateIcon = null;
    target.stateModifier = null;
    target.btChrono = null;
    target.btManual = null;
  }
}
