/*
 * Lists the stored boxes, or sends the user to the configuration wizard when there are none. With
 * boxes present it sets the title, a drawer and a RecyclerView whose adapter works directly on the
 * list from WhiteBoxSystem.getAll. Back and up both finish the activity.
 */
package com.dornevia.whitebox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;
import com.mikepenz.materialdrawer.DrawerBuilder;

import java.util.ArrayList;

public class WhiteBoxListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitebox_list);

        // With no boxes the activity finishes right after starting the wizard, so none of the list
        // setup below runs.
        if (WhiteBoxSystem.getInstance(getThis()).getCount() == 0) {
            startActivity(new Intent(this.getThis(), ConfigurationWizardActivity.class));
            this.finish();
        } else {
            initUi();

            // The {boxes_name} placeholder in the title string is replaced with the boxes_name
            // resource.
            setTitle(getString(R.string.manage_your_white_boxes).replace("{boxes_name}", getString(R.string.boxes_name)));

            // Handle RecyclerView
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            // setHasFixedSize lets RecyclerView skip relayout of itself when items change, which
            // holds because the list's size does not depend on its contents.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            new DrawerBuilder().withActivity(this).build();

            // The adapter keeps this list object, so rows it removes are removed from this list
            // too.
            ArrayList<WhiteBox> list = WhiteBoxSystem.getInstance(this).getAll();
            RecyclerView.Adapter adapter = new WhiteBoxListAdapter(list, this);
            recyclerView.setAdapter(adapter);

            resetActionBar(true);
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
