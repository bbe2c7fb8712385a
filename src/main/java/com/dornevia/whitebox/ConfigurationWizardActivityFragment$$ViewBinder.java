/*
 * Binds the wizard fragment's layout views to its fields and wires two buttons to its demoMode and
 * close methods, using Butter Knife's Finder to look each view up in the source. bind must run
 * after the layout exists, and unbind clears the view fields again; the click listeners stay on
 * the views.
 */
package com.dornevia.whitebox;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ConfigurationWizardActivityFragment$$ViewBinder<T extends com.dornevia.whitebox.ConfigurationWizardActivityFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the layout lacks this id, so every
    // id below must exist in the layout passed as source; castView then converts the view to the
    // field's declared type.
    view = finder.findRequiredView(source, R.id.foundContainer, "field 'foundContainer'");
    target.foundContainer = finder.castView(view, R.id.foundContainer, "field 'foundContainer'");
    view = finder.findRequiredView(source, R.id.searchContainer, "field 'searchContainer'");
    target.searchContainer = finder.castView(view, R.id.searchContainer, "field 'searchContainer'");
    view = finder.findRequiredView(source, R.id.tvDiscoveredMessage, "field 'tvDiscoveredMessage'");
    target.tvDiscoveredMessage = finder.castView(view, R.id.tvDiscoveredMessage, "field 'tvDiscoveredMessage'");
    view = finder.findRequiredView(source, R.id.sTimeZones, "field 'sTimeZones'");
    target.sTimeZones = finder.castView(view, R.id.sTimeZones, "field 'sTimeZones'");
    view = finder.findRequiredView(source, R.id.wbConfigurationWizardText, "field 'wbConfigurationWizardText'");
    target.wbConfigurationWizardText = finder.castView(view, R.id.wbConfigurationWizardText, "field 'wbConfigurationWizardText'");
    view = finder.findRequiredView(source, R.id.wbName, "field 'wbName'");
    target.wbName = finder.castView(view, R.id.wbName, "field 'wbName'");
    view = finder.findRequiredView(source, R.id.wbDescription, "field 'wbDescription'");
    target.wbDescription = finder.castView(view, R.id.wbDescription, "field 'wbDescription'");
    view = finder.findRequiredView(source, R.id.whitebox_name_label, "field 'whitebox_name_label'");
    target.whitebox_name_label = finder.castView(view, R.id.whitebox_name_label, "field 'whitebox_name_label'");
    view = finder.findRequiredView(source, R.id.demoMode, "method 'demoMode'");
    // DebouncingOnClickListener ignores a second tap that arrives before the first has been
    // handled, so a quick double tap runs demoMode only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.demoMode();
        }
      });
    view = finder.findRequiredView(source, R.id.close, "method 'close'");
    // Same debounced wiring for the close button, which starts the finalize step in the fragment.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.close();
        }
      });
  }

  /**
   * Nulls only the bound view fields so the fragment stops referencing views that are being
   * destroyed; the two click targets have no field to clear.
   */
  @Override public void unbind(T target) {
    target.foundContainer = null;
    target.searchContainer = null;
    target.tvDiscoveredMessage = null;
    target.sTimeZones = null;
    target.wbConfigurationWizardText = null;
    target.wbName = null;
    target.wbDescription = null;
    target.whitebox_name_label = null;
  }
}
