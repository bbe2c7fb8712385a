/*
 * Connects the ExportDataActivity layout to the activity. It stores the textFrom and textTo
 * TextViews in the target's fields and routes clicks on the from, to and export views to
 * selectFrom, selectTo and export. unbind clears only the two fields and leaves the click
 * listeners in place.
 */
package com.dornevia.whitebox;

import android.view.View;

public class ExportDataActivity$$ViewBinder<T extends com.dornevia.whitebox.ExportDataActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the member in the error raised when a required view is missing
    // from the layout.
    view = finder.findRequiredView(source, R.id.textFrom, "field 'textFrom'");
    target.textFrom = finder.castView(view, R.id.textFrom, "field 'textFrom'");
    view = finder.findRequiredView(source, R.id.textTo, "field 'textTo'");
    target.textTo = finder.castView(view, R.id.textTo, "field 'textTo'");
    view = finder.findRequiredView(source, R.id.from, "method 'selectFrom'");
    // The debouncing listener drops extra clicks that arrive in quick succession, so one tap opens
    // a single date picker.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
          ) {
          target.selectFrom();
        }
      });
    view = finder.findRequiredView(source, R.id.to, "method 'selectTo'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
          ) {
          target.selectTo();
        }
      });
    view = finder.findRequiredView(source, R.id.export, "method 'export'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
          ) {
          target.export();
        }
      });
  }

  @Override public void unbind(T target) {
    target.textFrom = null;
    target.textTo = null;
  }
}
