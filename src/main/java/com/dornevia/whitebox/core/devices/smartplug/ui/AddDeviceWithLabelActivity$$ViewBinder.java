/*
 * Binds AddDeviceWithLabelActivity's label field and start button to their views by id and routes
 * start clicks to target.start(); unbind clears both fields. findRequiredView makes binding fail
 * when either id is absent from the layout.
 */
package com.dornevia.whitebox.core.devices.smartplug.ui;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dornevia.whitebox.R;
import com.rengwuxian.materialedittext.MaterialEditText;

public class AddDeviceWithLabelActivity$$ViewBinder<T extends AddDeviceWithLabelActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.label, "field 'label'");
        target.label = finder.castView(view, R.id.label, "field 'label'");
        view = finder.findRequiredView(source, R.id.start, "field 'start' and method 'start'");
        target.start = finder.castView(view, R.id.start, "field 'start'");
        // DebouncingOnClickListener ignores further clicks until the first one has been handled,
        // so a quick double tap does not call start() twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.start();
            }
        });
    }

    @Override public void unbind(T target) {
        target.label = null;
        target.start = null;
    }
}
