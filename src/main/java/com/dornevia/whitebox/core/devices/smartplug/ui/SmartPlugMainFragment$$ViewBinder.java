/*
 * Connects each view field of SmartPlugMainFragment to the view with the matching id under the
 * given source, and wires four of those views to the fragment's click handlers. bind looks up each
 * id with ButterKnife's Finder, which throws an exception naming the field when a required view is
 * missing, and then casts the view to the field's declared type. unbind clears every field that
 * bind set, so the fragment keeps no views once its layout is released. bind must run before any
 * code reads those fields, and unbind after the last such read.
 */
package com.dornevia.whitebox.core.devices.smartplug.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dornevia.whitebox.R;

/**
 * The bound on T lets one binder serve the fragment and any subclass of it, because it only
 * touches fields and methods declared on SmartPlugMainFragment.
 */
public class SmartPlugMainFragment$$ViewBinder<T extends com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugMainFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string is used only in the exception message raised when the id is absent or
    // the view has a different type.
    view = finder.findRequiredView(source, R.id.connecting, "field 'connecting'");
    target.connecting = finder.castView(view, R.id.connecting, "field 'connecting'");
    view = finder.findRequiredView(source, R.id.modeButtonGrayer, "field 'modeButtonGrayer'");
    // No cast is needed here because the field is declared as a plain View, so any view type found
    // under this id is accepted.
    target.modeButtonGrayer = view;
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
    // The description names both the field and the click method, since a missing view breaks both
    // bindings at once.
    view = finder.findRequiredView(source, R.id.btChrono, "field 'btChrono' and method 'modeChrono'");
    target.btChrono = finder.castView(view, R.id.btChrono, "field 'btChrono'");
    // The listener goes on the found view itself. Its debouncing base class drops further clicks
    // until a re-enable step it posts to the main thread has run, so a quick double tap sends one
    // mode command rather than two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.modeChrono();
      }
    });
    view = finder.findRequiredView(source, R.id.btManual, "field 'btManual' and method 'modeManual'");
    target.btManual = finder.castView(view, R.id.btManual, "field 'btManual'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.modeManual();
      }
    });
    view = finder.findRequiredView(source, R.id.switchStateOn, "field 'switchStateOn' and method 'switchOn'");
    target.switchStateOn = finder.castView(view, R.id.switchStateOn, "field 'switchStateOn'");
    // Tapping the image shown in the on state calls switchOn, and the fragment's handling of that
    // method sends the off state. The mapping between image and command lives in the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.switchOn();
      }
    });
    view = finder.findRequiredView(source, R.id.switchStateOff, "field 'switchStateOff' and method 'switchOff'");
    target.switchStateOff = finder.castView(view, R.id.switchStateOff, "field 'switchStateOff'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.switchOff();
      }
    });
    // The two read-only switch images get no listener. The fragment shows them in place of the
    // clickable pair when the device has a parent.
    view = finder.findRequiredView(source, R.id.switchSStateOn, "field 'switchSStateOn'");
    target.switchSStateOn = finder.castView(view, R.id.switchSStateOn, "field 'switchSStateOn'");
    view = finder.findRequiredView(source, R.id.switchSStateOff, "field 'switchSStateOff'");
    target.switchSStateOff = finder.castView(view, R.id.switchSStateOff, "field 'switchSStateOff'");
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
    view = finder.findRequiredView(source, R.id.stateIcon, "field 'stateIcon'");
    target.stateIcon = finder.castView(view, R.id.stateIcon, "field 'stateIcon'");
    view = finder.findRequiredView(source, R.id.stateModifier, "field 'stateModifier'");
    target.stateModifier = finder.castView(view, R.id.stateModifier, "field 'stateModifier'");
    view = finder.findRequiredView(source, R.id.stateText, "field 'stateText'");
    target.stateText = finder.castView(view, R.id.stateText, "field 'stateText'");
  }

  /**
   * Called when the bound views go away. After this, any fragment code that reaches these fields
   * meets null.
   */
  @Override public void unbind(T target) {
    target.connecting = null;
    target.modeButtonGrayer = null;
    target.proximityContainer = null;
    target.statusBar = null;
    target.demoModeAlert = null;
    target.tvProximityCount = null;
    target.proximityInfo = null;
    target.ivProximity = null;
    target.tvHint = null;
    target.btChrono = null;
    target.btManual = null;
    target.switchStateOn = null;
    target.switchStateOff = null;
    target.switchSStateOn = null;
    target.switchSStateOff = null;
    target.lcdContainer = null;
    target.powerLcd = null;
    target.cost = null;
    target.energy = null;
    target.energyCounterInfo = null;
    target.stateIcon = null;
    target.stateModifier = null;
    target.stateText = null;
  }
}
