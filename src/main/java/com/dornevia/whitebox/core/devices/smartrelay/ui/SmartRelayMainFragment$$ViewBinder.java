/*
 * Connects a SmartRelayMainFragment to the views of its inflated layout. bind looks up each of
 * eighteen views by id, casts it to the field's type and stores it on the target. For the four
 * tappable controls it also installs a debouncing click listener that forwards to the fragment's
 * handler. unbind clears the same fields so the fragment keeps no views after its layout is gone.
 * bind must run before any code reads those fields.
 */
package com.dornevia.whitebox.core.devices.smartrelay.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.SvgImageView;

/**
 * The type parameter lets the same binder fill any subclass of SmartRelayMainFragment, because
 * every field is reached through the target.
 */
public class SmartRelayMainFragment$$ViewBinder<T extends com.dornevia.whitebox.core.devices.smartrelay.ui.SmartRelayMainFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the root view passed to ButterKnife.bind. findRequiredView throws with the quoted
   * description when an id is absent from the layout, so every id listed here must exist in the
   * inflated layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.connecting, "field 'connecting'");
    target.connecting = finder.castView(view, R.id.connecting, "field 'connecting'");
    view = finder.findRequiredView(source, R.id.modeButtonGrayer, "field 'modeButtonGrayer'");
    // No cast is needed because modeButtonGrayer is declared as a plain View.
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
    // The description names both the field and the click handler, so a missing button reports both
    // of its uses.
    view = finder.findRequiredView(source, R.id.btChrono, "field 'btChrono' and method 'modeChrono'");
    target.btChrono = finder.castView(view, R.id.btChrono, "field 'btChrono'");
    // The debouncing listener ignores a click that arrives before the previous one has been
    // processed on the main thread, so a rapid double tap reaches the handler once.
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
    // This image is shown while the relay is on, and its handler switchOn sends the off state;
    // switchStateOff works the other way round.
    view = finder.findRequiredView(source, R.id.switchStateOn, "field 'switchStateOn' and method 'switchOn'");
    target.switchStateOn = finder.castView(view, R.id.switchStateOn, "field 'switchStateOn'");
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
    view = finder.findRequiredView(source, R.id.switchSStateOn, "field 'switchSStateOn'");
    target.switchSStateOn = finder.castView(view, R.id.switchSStateOn, "field 'switchSStateOn'");
    view = finder.findRequiredView(source, R.id.switchSStateOff, "field 'switchSStateOff'");
    target.switchSStateOff = finder.castView(view, R.id.switchSStateOff, "field 'switchSStateOff'");
    view = finder.findRequiredView(source, R.id.stateIcon, "field 'stateIcon'");
    target.stateIcon = finder.castView(view, R.id.stateIcon, "field 'stateIcon'");
    view = finder.findRequiredView(source, R.id.stateModifier, "field 'stateModifier'");
    target.stateModifier = finder.castView(view, R.id.stateModifier, "field 'stateModifier'");
    view = finder.findRequiredView(source, R.id.stateText, "field 'stateText'");
    target.stateText = finder.castView(view, R.id.stateText, "field 'stateText'");
  }

  /**
   * Nulls exactly the fields that bind filled; the click listeners stay attached to the views
   * themselves.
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
    target.stateIcon = null;
    target.stateModifier = null;
    target.stateText = null;
  }
}
