/*
 * Connects the seven device-type buttons in AddDeviceActivity's layout to the activity's matching
 * add methods through ButterKnife's Finder. bind looks up each button by id with findRequiredView,
 * which throws if the view is missing. It then attaches a listener that forwards the click to the
 * target. No view is stored on the target, so unbind has nothing to clear.
 */
package com.dornevia.whitebox;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class AddDeviceActivity$$ViewBinder<T extends AddDeviceActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.addPlug, "method 'addPlug'");
    // DebouncingOnClickListener ignores clicks that come in quick succession, so a double tap does
    // not start two add screens at once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.addPlug();
      }
    });
    view = finder.findRequiredView(source, R.id.addSwitch, "method 'addSwitch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.addSwitch();
      }
    });
    view = finder.findRequiredView(source, R.id.addRemoteRelay, "method 'addRemoteRelay'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.addRemoteRelay();
      }
    });
    view = finder.findRequiredView(source, R.id.addThermostat, "method 'addThermostat'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.addThermostat();
      }
    });
    view = finder.findRequiredView(source, R.id.addSmartMeter, "method 'addSmartMeter'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.addSmartMeter();
      }
    });
    view = finder.findRequiredView(source, R.id.addRangeExtender, "method 'addRangeExtender'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.addRangeExtender();
      }
    });
    view = finder.findRequiredView(source, R.id.addUnknownDevice, "method 'addUnknownDevice'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.addUnknownDevice();
      }
    });
  }

  /**
   * Empty because bind only sets listeners and assigns no fields on the target.
   */
  @Override public void unbind(T target) {
  }
}
