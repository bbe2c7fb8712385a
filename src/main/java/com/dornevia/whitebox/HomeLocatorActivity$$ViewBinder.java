/*
 * Wires the home locator screen's views into the activity: bind looks up the address field and the
 * search button by id, stores both in the target and routes taps on the button to searchAddress,
 * while unbind clears both fields again.
 */
package com.dornevia.whitebox;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Generated class from Butter Knife. Do not modify!
 */
public class HomeLocatorActivity$$ViewBinder<T extends HomeLocatorActivity> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.address, "field 'address'");
    target.address = finder.castView(view, R.id.address, "field 'address'");
    view = finder.findRequiredView(source, R.id.search, "field 'search' and method 'searchAddress'");
    target.search = finder.castView(view, R.id.search, "field 'search'");
    // The debouncing listener filters out repeated taps in quick succession before it calls
    // searchAddress.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.searchAddress();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.address = null;
    target.search = null;
  }

}
