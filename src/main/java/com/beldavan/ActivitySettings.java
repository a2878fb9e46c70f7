/*
 * Settings screen with a navigation drawer whose header shows the stored user name, rating and
 * points. onCreate builds the database helper, fills the drawer header and the name field from the
 * stored Config, and attaches a watcher that writes every edit of the name straight back to the
 * database. onStart refreshes the points label each time the screen becomes visible. Drawer item
 * taps are handed to a shared handler in ActivityLessons.
 */
package com.beldavan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.beldavan.data.Config;
import com.beldavan.data.SchemaHelper;

public class ActivitySettings extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so every instance shares one helper; each onCreate replaces it with a new one built
     * on the application context.
     */
    private static SchemaHelper dbConnector;
    private EditText etName;
    private TextView tvPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        dbConnector = new SchemaHelper(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.activity_settings_toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.activity_settings_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Config config = dbConnector.getConfig();

        View hView = navigationView.getHeaderView(0);
        TextView name = hView.findViewById(R.id.nav_header_activity_lessons_user_name);
        name.setText(config.getUserName());
        TextView rating = hView.findViewById(R.id.nav_header_activity_lessons_rating);
        // Rating label is built as rate + ": " + rating + " " + position; with a stored rating of
        // 3 it reads "<rate>: 3 <position>", using the two string resources.
        rating.setText(getResources().getString(R.string.rate) + ": " + config.getRating() + " " +
                       getResources().getString(R.string.position));
        tvPoints = hView.findViewById(R.id.nav_header_activity_lessons_points);

        etName = findViewById(R.id.activity_settings_et_user_name);
        etName.setText(config.getUserName());
        // Puts the cursor after the last character so typing continues the existing name.
        etName.setSelection(etName.getText().length());

        etName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Re-reads the stored Config on each change rather than reusing the copy from
                // onCreate, so the save keeps the other fields' current values and replaces only
                // the name. An emptied field is saved as an empty name.
                Config config = dbConnector.getConfig();
                config.setUserName(s.toString());
                dbConnector.save(config);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The name field takes focus below, but the soft keyboard stays hidden until the user taps
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        etName.requestFocus();
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK because callers may pass a non-Activity context such as the
     * application context, which Android requires for a start from outside an activity.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ActivitySettings.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer navigation is shared with the other screens through one static handler keyed by
        // menu item id.
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Points are loaded here rather than in onCreate, so a value changed on another screen
        // shows when the user returns.
        Config config = dbConnector.getConfig();
        tvPoints.setText(config.getPoints() + " " + getResources().getString(R.string.points_2));
    }
}
