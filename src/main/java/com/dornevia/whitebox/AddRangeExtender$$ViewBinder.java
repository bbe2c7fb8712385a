/*
 * Connects AddRangeExtender's label and two instruction text views to its fields, and connects the
 * start button's click to start(). Each lookup throws if the id is missing from the layout.
 */
package com.dornevia.whitebox;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.rengwuxian.materialedittext.MaterialEditText;

public class AddRangeExtender$$ViewBinder<T extends AddRangeExtender> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.label, "field 'label'");
    target.label = (MaterialEditText) finder.castView(view, R.id.label, "field 'label'");
    view = finder.findRequiredView(source, R.id.instructions1, "field 'instructions1'");
    target.instructions1 = (TextView) finder.castView(view, R.id.instructions1, "field 'instructions1'");
    view = finder.findRequiredView(source, R.id.instructions4, "field 'instructions4'");
    target.instructions4 = (TextView) finder.castView(view, R.id.instructions4, "field 'instructions4'");
    // Start is bound only as a click target; AddRangeExtender declares no start field, so nothing
    // is cast or stored.
    view = finder.findRequiredView(source, R.id.start, "method 'start'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.start();
      }
    });
  }

  /**
   * Only the three assigned fields are cleared, since the start listener left no reference on the
   * target.
   */
  @Override public void unbind(T target) {
    target.label = null;
    target.instructions1 = null;
    target.instructions4 = null;
  }
}
