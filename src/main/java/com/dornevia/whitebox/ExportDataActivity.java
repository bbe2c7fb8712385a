/*
 * Lets the user pick a date range and a set of devices, then hands both to DataExportHelper. The
 * range starts as today, from 00:00:00.000 to 23:59:59.999. Each date picker keeps these day
 * boundaries and rejects a choice that would put the start after the end. Device rows come from a
 * DataExportListAdapter over a copy of the environment's devices. A "check all" box selects or
 * clears all rows.
 */
package com.dornevia.whitebox;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.DataExportHelper;
import com.dornevia.whitebox.core.devices.device.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ExportDataActivity extends BaseActivity {
    /**
     * Shared with the date pickers: selectDate writes into these same objects, so export reads the
     * range the user last accepted.
     */
    private Calendar calendarFrom;
    private Calendar calendarTo;
    private DataExportListAdapter adapter;

    @Bind(R.id.textFrom)
    TextView textFrom;

    @Bind(R.id.textTo)
    TextView textTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_data);

        ButterKnife.bind(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        CheckBox checkBoxAll = (CheckBox) findViewById(R.id.checkAll);
        checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Applies the check-all state to every row of the adapter.
                adapter.selectAll(isChecked);
            }
        });

        // Both ends start from today at midnight; calendarFrom is cloned from this before
        // calendarTo moves to the last millisecond of the day.
        calendarTo = Calendar.getInstance();
        calendarTo.set(Calendar.HOUR_OF_DAY, 0);
        calendarTo.set(Calendar.MINUTE, 0);
        calendarTo.set(Calendar.SECOND, 0);
        calendarTo.set(Calendar.MILLISECOND, 0);

        calendarFrom = (Calendar) calendarTo.clone();
        calendarTo.set(Calendar.HOUR_OF_DAY, 23);
        calendarTo.set(Calendar.MINUTE, 59);
        calendarTo.set(Calendar.SECOND, 59);
        calendarTo.set(Calendar.MILLISECOND, 999);
        // Dates are shown in the locale's short date format; the times are not shown.
        textFrom.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(calendarFrom.getTime()));
        textTo.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(calendarTo.getTime()));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The list is a copy of the environment's device collection, taken once when the activity
        // is created.
        ArrayList<Device> list = new ArrayList<>(getWhiteBox().getEnvironment().getDevicesCollection());
        adapter = new DataExportListAdapter(list, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setTitle(R.string.export_data_title);
    }

    private void selectDate(final boolean isFrom, final TextView destinationView, final Calendar calendar) {
        // The picker opens on the calendar's current date. A chosen date is first checked as a
        // candidate and written into the calendar only if it keeps start ≤ end.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The candidate gets the chosen date and the day-boundary time for its side:
                // 00:00:00.000 for the start, 23:59:59.999 for the end.
                Calendar chk = Calendar.getInstance();
                chk.set(Calendar.YEAR,year);
                chk.set(Calendar.MONTH,month);
                chk.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                if(isFrom) {
                    chk.set(Calendar.HOUR_OF_DAY, 0);
                    chk.set(Calendar.MINUTE, 0);
                    chk.set(Calendar.SECOND, 0);
                    chk.set(Calendar.MILLISECOND, 0);
                }
                else {
                    chk.set(Calendar.HOUR_OF_DAY, 23);
                    chk.set(Calendar.MINUTE, 59);
                    chk.set(Calendar.SECOND, 59);
                    chk.set(Calendar.MILLISECOND, 999);
                }

                // Example: with the start at the 10th 00:00, picking the 9th as the end gives 9th
                // 23:59:59.999, which is earlier and is rejected. Picking the 10th gives a one-day
                // range that is accepted.
                if (!isFrom && chk.getTimeInMillis() < calendarFrom.getTimeInMillis()) {
                    new AlertDialog.Builder(getThis()).setMessage("La data di inizio non pu\u00f2 essere maggiore della data di fine.")
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After the message, the same picker opens again for the same
                                    // side.
                                    selectDate(isFrom, destinationView, calendar);
                                }
                            }).show();

                }
                else if(isFrom && chk.getTimeInMillis() > calendarTo.getTimeInMillis()) {
                    new AlertDialog.Builder(getThis()).setMessage("La data di inizio non pu\u00f2 essere maggiore della data di fine.")
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectDate(isFrom, destinationView, calendar);
                                }
                            }).show();
                }
                else {
                    // The passed calendar is the activity's field, so the new bound is used by
                    // later checks and by export.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    if (isFrom) {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        calendar.set(Calendar.MILLISECOND, 999);
                    }
                    destinationView.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(calendar.getTime()));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();

    }

    @Override
    public void onBackPressed() {
        // Both back and up simply finish the activity.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @OnClick(R.id.from)
    void selectFrom(){
        selectDate(true,textFrom,calendarFrom);
    }

    @OnClick(R.id.to)
    void selectTo(){
        selectDate(false,textTo, calendarTo);
    }

    @OnClick(R.id.export)
    void export(){
        // Passes the adapter's device list and the two calendars as the range; the export work
        // itself happens in DataExportHelper.
        DataExportHelper dataExportHelper = new DataExportHelper(this,adapter.getList());
        dataExportHelper.export(new DataExportHelper.FromTo(calendarFrom,calendarTo));
    }
}
