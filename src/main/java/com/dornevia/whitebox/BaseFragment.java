/*
 * Lets fragments reach their host BaseActivity's settings and demo-mode alert. Each call casts
 * getActivity(), so the fragment must be attached to a BaseActivity.
 */
package com.dornevia.whitebox;

import android.app.Fragment;

import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.data.DbSettings;

public class BaseFragment extends Fragment {

    public DbSettings getDbSettings() {
        return ((BaseActivity)getActivity()).getSettings();
    }

    protected void showDemoModeAlert() {
        ((BaseActivity)getActivity()).showDemoModeAlert();
    }
}
