/*
 * Connects the views of AddDeviceWithLabelActivityOld's layout to its fields and its start button
 * to start(). Each view is looked up with findRequiredView, which throws if the id is missing from
 * the layout. It is then cast to the field's declared type, and castView reports a type mismatch
 * under the given field name. unbind clears every field it assigned.
 */
package com.dornevia.whitebox;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dornevia.whitebox.components.SvgImageView;
import com.rengwuxian.materialedittext.MaterialEditText;

public class AddDeviceWithLabelActivityOld$$ViewBinder<T extends AddDeviceWithLabelActivityOld> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.label, "field 'label'");
    target.label = (MaterialEditText) finder.castView(view, R.id.label, "field 'label'");
    view = finder.findRequiredView(source, R.id.deviceLedBlink, "field 'deviceLedBlink'");
    target.deviceLedBlink = (SvgImageView) finder.castView(view, R.id.deviceLedBlink, "field 'deviceLedBlink'");
    view = finder.findRequiredView(source, R.id.deviceClick, "field 'deviceClick'");
    target.deviceClick = (SvgImageView) finder.castView(view, R.id.deviceClick, "field 'deviceClick'");
    view = finder.findRequiredView(source, R.id.instructions1, "field 'instructions1'");
    target.instructions1 = (TextView) finder.castView(view, R.id.instructions1, "field 'instructions1'");
    view = finder.findRequiredView(source, R.id.instructions2, "field 'instructions2'");
    target.instructions2 = (TextView) finder.castView(view, R.id.instructions2, "field 'instructions2'");
    view = finder.findRequiredView(source, R.id.instructions3, "field 'instructions3'");
    target.instructions3 = (TextView) finder.castView(view, R.id.instructions3, "field 'instructions3'");
    // The start view is both stored in a field and given a debounced click listener, so one lookup
    // serves both bindings.
    view = finder.findRequiredView(source, R.id.start, "field 'start' and method 'start'");
    target.start = (Button) finder.castView(view, R.id.start, "field 'start'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.start();
      }
    });
  }

  /**
   * Nulling the fields drops the target's references to views of a layout that is no longer in
   * use.
   */
  @Override public void unbind(T target) {
    target.label = null;
    target.deviceLedBlink = null;
    target.deviceClick = null;
    target.instructions1 = null;
    target.instructions2 = null;
    target.instructions3 = null;
    target.start = null;
  }
}
