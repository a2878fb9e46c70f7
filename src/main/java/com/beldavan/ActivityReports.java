/*
 * Lists lesson reports on a screen with a navigation drawer. The list starts empty and ReportsTask
 * fills it on every onStart and after every row tap. A tap selects that row's report, or clears
 * the selection when the selected work date is tapped again. The task then reloads through
 * dbConnector.getReports using the adapter's selection. ReportsTask shows a blocking progress
 * dialog, does nothing in its background step and runs the query and list update in onPostExecute.
 */
package com.beldavan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.beldavan.data.Config;
import com.beldavan.data.LessonReport;
import com.beldavan.data.SchemaHelper;

import java.util.ArrayList;

public class ActivityReports extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Taken from ActivityLessons' static getDb() when the activity object is constructed, before
     * onCreate runs.
     */
    private SchemaHelper dbConnector = ActivityLessons.getDb();

    /**
     * Each ReportsTask run creates a new dialog and dismisses it once its results are applied.
     */
    private ProgressDialog pDialog;
    private ReportsListAdapter adapter;
    private ListView listView;

    private TextView tvPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.all_lessons);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Config config = dbConnector.getConfig();
        View headerView = navigationView.getHeaderView(0);
        TextView tvUserName = headerView.findViewById(R.id.nav_header_activity_lessons_user_name);
        tvUserName.setText(config.getUserName());
        TextView tvRating = headerView.findViewById(R.id.nav_header_activity_lessons_rating);
        tvRating.setText(getResources().getString(R.string.rate) + ": " + config.getRating() + " " + getResources().getString(R.string.position));
        tvPoints = headerView.findViewById(R.id.nav_header_activity_lessons_points);

        adapter = new ReportsListAdapter(this, new ArrayList<LessonReport>());
        listView = findViewById(R.id.activity_reports_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The selection is compared by work date, not by object: tapping a row with the
                // selected date clears it, and any other row becomes selected.
                LessonReport lessonReport = adapter.getList().get(i);
                if (adapter.getSelectedLessonReport() != null && adapter.getSelectedLessonReport().getWorkDate().equals(lessonReport.getWorkDate())) {
                    adapter.setSelectedLessonReport(null);
                } else {
                    adapter.setSelectedLessonReport(lessonReport);
                }
                new ReportsTask().execute();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads each time the screen becomes visible, using whatever selection the adapter
        // holds.
        new ReportsTask().execute();
        Config config = dbConnector.getConfig();
        tvPoints.setText(config.getPoints() + " " + getResources().getString(R.string.points_2));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it leave the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_units, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ActivityReports.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * An inner class, so it can reach listView, pDialog and dbConnector of the enclosing activity.
     */
    class ReportsTask extends AsyncTask<Void, Void, Void> {

        private ReportsListAdapter adapter;

        @Override
        protected void onPreExecute() {
            // Takes the adapter from the list view; it is the same object onCreate stored in the
            // outer field.
            this.adapter = (ReportsListAdapter) listView.getAdapter();

            pDialog = new ProgressDialog(ActivityReports.this);
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the user cannot dismiss it before onPostExecute.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... args0) {
            // Nothing runs off the UI thread; all the work happens in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Void args0) {
            try {
                // The query runs here on the UI thread with the selected report passed through,
                // where null means no selection; on failure the trace is printed and the old list
                // stays.
                adapter.setList(dbConnector.getReports(adapter.getSelectedLessonReport()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // Called after the list is replaced so the list view redraws with the new rows.
            adapter.notifyDataSetChanged();
        }
    }
}
