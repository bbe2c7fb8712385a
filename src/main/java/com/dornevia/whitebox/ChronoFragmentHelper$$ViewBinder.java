/*
 * Butter Knife binder that fills the four @Bind fields of ChronoFragmentHelper from a view
 * hierarchy and clears them again on unbind.
 */
package com.dornevia.whitebox;

import android.view.View;

import butterknife.ButterKnife;

public class ChronoFragmentHelper$$ViewBinder<T extends com.dornevia.whitebox.ChronoFragmentHelper> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent, so any layout bound this way must contain all
    // four ids; castView converts each view to the field's declared type.
    view = finder.findRequiredView(source, R.id.trackerBackground, "field 'trackerBackground'");
    target.trackerBackground = finder.castView(view, R.id.trackerBackground, "field 'trackerBackground'");
    view = finder.findRequiredView(source, R.id.tracker, "field 'tracker'");
    target.tracker = finder.castView(view, R.id.tracker, "field 'tracker'");
    view = finder.findRequiredView(source, R.id.trackerText, "field 'trackerText'");
    target.trackerText = finder.castView(view, R.id.trackerText, "field 'trackerText'");
    view = finder.findRequiredView(source, R.id.chronoView, "field 'chronoView'");
    target.chronoView = finder.castView(view, R.id.chronoView, "field 'chronoView'");
  }

  @Override public void unbind(T target) {
    // Nulling the fields drops the helper's references to the views after unbinding.
    target.trackerBackground = null;
    target.tracker = null;
    target.trackerText = null;
    target.chronoView = null;
  }
}
