/*
 * Connects InfoActivity's twelve views to its fields by id and routes taps on the update control
 * to whiteboxUpdate. bind must run before the activity touches those fields, and unbind sets every
 * one of them back to null so the fields no longer reference the views.
 */
package com.dornevia.whitebox;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Generated class from Butter Knife. Do not modify!
 */
public class InfoActivity$$ViewBinder<T extends InfoActivity> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, quoting the description string, when the id is absent from the
    // layout, so every view listed here must exist.
    view = finder.findRequiredView(source, R.id.appVersion, "field 'appVersion'");
    // castView converts the found view to the field's declared type, such as TextView here.
    target.appVersion = finder.castView(view, R.id.appVersion, "field 'appVersion'");
    view = finder.findRequiredView(source, R.id.whiteboxVersion, "field 'whiteboxVersion'");
    target.whiteboxVersion = finder.castView(view, R.id.whiteboxVersion, "field 'whiteboxVersion'");
    view = finder.findRequiredView(source, R.id.whiteboxSerial, "field 'whiteboxSerial'");
    target.whiteboxSerial = finder.castView(view, R.id.whiteboxSerial, "field 'whiteboxSerial'");
    view = finder.findRequiredView(source, R.id.whiteboxUrl, "field 'whiteboxUrl'");
    target.whiteboxUrl = finder.castView(view, R.id.whiteboxUrl, "field 'whiteboxUrl'");
    view = finder.findRequiredView(source, R.id.gatewayFW, "field 'gatewayFW'");
    target.gatewayFW = finder.castView(view, R.id.gatewayFW, "field 'gatewayFW'");
    view = finder.findRequiredView(source, R.id.appId, "field 'appId'");
    target.appId = finder.castView(view, R.id.appId, "field 'appId'");
    view = finder.findRequiredView(source, R.id.thermostats, "field 'thermostats'");
    target.thermostats = finder.castView(view, R.id.thermostats, "field 'thermostats'");
    view = finder.findRequiredView(source, R.id.smartPlugs, "field 'smartPlugs'");
    target.smartPlugs = finder.castView(view, R.id.smartPlugs, "field 'smartPlugs'");
    view = finder.findRequiredView(source, R.id.smartRelays, "field 'smartRelays'");
    target.smartRelays = finder.castView(view, R.id.smartRelays, "field 'smartRelays'");
    view = finder.findRequiredView(source, R.id.smartMeters, "field 'smartMeters'");
    target.smartMeters = finder.castView(view, R.id.smartMeters, "field 'smartMeters'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.progress, "field 'progress'");
    // The id R.id.conatiner feeds the field container; renaming either side means changing the
    // layout and the activity's Bind annotation as well.
    view = finder.findRequiredView(source, R.id.conatiner, "field 'container'");
    target.container = finder.castView(view, R.id.conatiner, "field 'container'");
    // This view is looked up only to attach the click handler; no field keeps it, so unbind has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.whiteboxUpdate, "method 'whiteboxUpdate'");
    // Filters out repeated taps in quick succession before calling whiteboxUpdate.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.whiteboxUpdate();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the field references are dropped; the click listener stays attached to the update view.
    target.appVersion = null;
    target.whiteboxVersion = null;
    target.whiteboxSerial = null;
    target.whiteboxUrl = null;
    target.gatewayFW = null;
    target.appId = null;
    target.thermostats = null;
    target.smartPlugs = null;
    target.smartRelays = null;
    target.smartMeters = null;
    target.progress = null;
    target.container = null;
  }

}
