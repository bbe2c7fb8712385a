/*
 * Shows the weekly schedule overview through ChronoFragmentHelper. When a selection is to be
 * edited, it swaps in SmartPlugChronoEditorFragment. The menu swaps in the settings fragment or
 * asks the activity to send the chrono. Both swaps replace the content of fragmentHolder and go on
 * the back stack, so Back returns to this screen.
 */
package com.dornevia.whitebox.core.devices.smartplug.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.dornevia.whitebox.ChronoFragmentHelper;
import com.dornevia.whitebox.OnSelectionEditListener;
import com.dornevia.whitebox.R;

@SuppressWarnings({"unused", "UnusedDeclaration"})
public class SmartPlugChronoFragment extends SmartPlugFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sp_chrono, container, false);
        ButterKnife.bind(this, rootView);

        // Final so the anonymous listener below can use it.
        final SmartPlugActivity mainActivity = (SmartPlugActivity)getActivity();
        ChronoFragmentHelper helper = new ChronoFragmentHelper(this, rootView);
        helper.setOnSelectionEditListener(new OnSelectionEditListener() {
            @Override
            public void onSelectionEdit() {
                SmartPlugChronoEditorFragment fragment = new SmartPlugChronoEditorFragment();
                // Added to the back stack under CHRONO_EDIT, so Back leaves the editor and comes
                // back here.
                mainActivity.getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, fragment).addToBackStack("CHRONO_EDIT").commit();
            }

        });
        mainActivity.setSubtitle(R.string.week_chrono);
        mainActivity.resetActionBar(true);
        setHasOptionsMenu(true);
        mainActivity.resetActionBar(true, 1);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_sp_chrono, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.action_chrono_settings:
                SmartPlugChronoSettingsFragment fragment = new SmartPlugChronoSettingsFragment();
                // Added to the back stack under CHRONO_SETTINGS, so Back comes back here.
                getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, fragment).addToBackStack("CHRONO_SETTINGS").commit();
                break;
            case R.id.action_chrono_send:
                getParentActivity().sendChrono();
                break;
        }
        // Both handled items also fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
