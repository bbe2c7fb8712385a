/*
 * Attaches the registration screen's views to the activity's fields and routes three buttons to
 * its methods. bind looks up each id in the source, casts the view to the field's type and stores
 * it on the target. It then sets click listeners that call cancel, confirm and recoverPassword.
 * unbind clears only the four view fields.
 */
package com.dornevia.whitebox;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.rengwuxian.materialedittext.MaterialEditText;

public class UserRegistrationActivity$$ViewBinder<T extends UserRegistrationActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent from the source, and the third argument names
    // the field or method in that error.
    view = finder.findRequiredView(source, R.id.email, "field 'email'");
    target.email = finder.castView(view, R.id.email, "field 'email'");
    view = finder.findRequiredView(source, R.id.password, "field 'password'");
    target.password = finder.castView(view, R.id.password, "field 'password'");
    view = finder.findRequiredView(source, R.id.fullName, "field 'fullName'");
    target.fullName = finder.castView(view, R.id.fullName, "field 'fullName'");
    view = finder.findRequiredView(source, R.id.userRegistrationSummary, "field 'userRegistrationSummary'");
    target.userRegistrationSummary = finder.castView(view, R.id.userRegistrationSummary, "field 'userRegistrationSummary'");
    view = finder.findRequiredView(source, R.id.cancel, "method 'cancel'");
    // ButterKnife's DebouncingOnClickListener ignores further clicks until the current one has
    // been handled, so a quick double tap calls the target method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.cancel();
      }
    });
    view = finder.findRequiredView(source, R.id.confirm, "method 'confirm'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.confirm();
      }
    });
    view = finder.findRequiredView(source, R.id.recoverPassword, "method 'recoverPassword'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.recoverPassword();
      }
    });
  }

  /**
   * The click listeners set in bind stay on their views; only the field references are dropped.
   */
  @Override public void unbind(T target) {
    target.email = null;
    target.password = null;
    target.fullName = null;
    target.userRegistrationSummary = null;
  }
}
