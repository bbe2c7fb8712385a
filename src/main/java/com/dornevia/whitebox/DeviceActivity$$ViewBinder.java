/*
 * Binds the container view of a DeviceActivity for ButterKnife. bind looks up the required view by
 * id, casts it to FrameLayout and stores it in the target field, and unbind sets that field back
 * to null.
 */
package com.dornevia.whitebox;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

public class DeviceActivity$$ViewBinder<T extends DeviceActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = (FrameLayout) finder.castView(view, R.id.container, "field 'container'");
  }

  @Override public void unbind(T target) {
    target.container = null;
  }
}
