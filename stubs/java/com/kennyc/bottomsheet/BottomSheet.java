// Stand-in for com.kennyc.bottomsheet.BottomSheet of the Kennyc BottomSheet library, which is not
// served by Maven Central. Written from the app's callers: a Builder that shows the visible items
// of a Menu as a plain list of titles in the design library's BottomSheetDialog.
package com.kennyc.bottomsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Bottom sheet listing a menu's items; selecting one reports it to the listener and closes the
 * sheet.
 */
public class BottomSheet extends BottomSheetDialog {

    private int dismissEvent = BottomSheetListener.DISMISS_EVENT_MANUAL;

    private BottomSheet(Context context, Menu menu, final BottomSheetListener listener) {
        super(context);
        final ArrayList<MenuItem> items = new ArrayList<>();
        ArrayList<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
                titles.add(menu.getItem(i).getTitle());
            }
        }
        ListView list = new ListView(context);
        // Only the titles of the visible items are listed, as plain text; the library also draws
        // each item's icon, which this stub leaves out.
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissEvent = BottomSheetListener.DISMISS_EVENT_ITEM_SELECTED;
                if (listener != null) {
                    listener.onSheetItemSelected(BottomSheet.this, items.get(position));
                }
                dismiss();
            }
        });
        setContentView(list);
        if (listener != null) {
            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    listener.onSheetShown(BottomSheet.this);
                }
            });
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    listener.onSheetDismissed(BottomSheet.this, dismissEvent);
                }
            });
        }
    }

    public static class Builder {
        private final Context context;
        private Menu menu;
        private BottomSheetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMenu(Menu menu) {
            this.menu = menu;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(context, menu, listener);
            sheet.show();
            return sheet;
        }
    }
}
