/*
 * Shows the verb list from the encrypted database, narrows it by a case-insensitive prefix typed
 * into the search field, and opens the conjugation screen for the tapped verb. VerbAdapter holds
 * four lists. allVerbs and favoriteVerbs are loaded through VerbDatabaseHelper, baseVerbs is
 * whichever of them the drawer selected, and shownVerbs is the filtered subset that the ListView
 * displays. The drawer switches between all verbs and favorites, and also opens rating, sharing
 * and store links. Firebase Remote Config is fetched asynchronously in onCreate, and it decides
 * whether pressing back first shows an install prompt for another package, whose icon a background
 * task downloads.
 */
package app.dev.english_verbs_conjugation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class EnglishVerbsList extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Stays null until ImageLoadTask finishes, and is set to null if that task hits a
     * RuntimeException; in either case the back-press dialog shows no icon.
     */
    Drawable dialogIcon;
    AdRequest adRequest;
    private AdView adView;
    ListView listView;
    VerbAdapter verbAdapter;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    EditText searchEditText;
    ImageView searchIcon;
    VerbDatabaseHelper dbHelper;
    /**
     * The activity itself, kept so that listeners in anonymous classes can build AlertDialogs with
     * it.
     */
    Context context;
    // 1 while only the favorite verbs are listed
    int favoriteMode = 0;
    FirebaseRemoteConfig remoteConfig;
    /**
     * Remote Config keys. enableKey turns the back-press prompt on, titleKey and imageKey give its
     * title and icon URL, packageKey names the package it offers, and dbKey gives the database
     * password.
     */
    private String enableKey = "enable";
    private String dbKey = "STR";
    private String titleKey = "title";
    private String imageKey = "img";
    private String packageKey = "pakg";
    // 1 once the remote config has been fetched and activated
    int configFetched = 0;


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not on the device, so the
     * result only says whether that lookup succeeded.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // The prompt appears only when all three hold: the configured package is not installed, a
        // fetch has been activated, and enableKey is true. Every other case falls through to the
        // normal back behaviour.
        if (!isPackageInstalled(remoteConfig.getString(packageKey), getPackageManager())) {
            if (configFetched == 1) {

                if (remoteConfig.getBoolean(enableKey)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(remoteConfig.getString(titleKey));
                    builder.setIcon(dialogIcon);

                    builder.setNegativeButton(getString(R.string.cencel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();  // User cancelled the dialog
                                    // Cancelling also finishes the activity, so the prompt takes
                                    // the place of the back press rather than delaying it.
                                    finish();
                                }
                            });
                    // Opens the Play Store page for the package named under packageKey, then
                    // closes this screen.
                    builder.setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked the install button
                            startActivity(new Intent("android.intent.action.VIEW",
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + remoteConfig.getString(packageKey))));
                            finish();
                        }
                    });

                    builder.show();
                } else
                    super.onBackPressed();

            } else
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * One row of the verb or favorite query. The adapter reads id from column 0 and verb from
     * column 1.
     */
    class VerbEntry {
        String verb;
        int id;

        public VerbEntry(String verb, int id) {

            this.verb = verb;
            this.id = id;
        }
    }

    /**
     * Downloads the prompt icon from the imageKey URL off the main thread, and onPostExecute
     * stores it on the main thread.
     */
    class ImageLoadTask extends AsyncTask<Void, Void, Drawable> {
        @Override
        protected Drawable doInBackground(Void... params) {
            try {
                URL url = new URL(remoteConfig.getString(imageKey));
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.connect();

                Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
                connection.disconnect();

                return new BitmapDrawable(myBitmap);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // Such as the cast of an http:// connection: the prompt gets no icon.
                e.printStackTrace();
                return null;
            }
            // Reached after a MalformedURLException or an IOException, so those cases fall back to
            // the bundled icon. A RuntimeException returns null above instead.
            return getResources().getDrawable(R.drawable.ic_more_apps_24px);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            dialogIcon = drawable;
        }
    }

    /**
     * baseVerbs is the list the search filters, and shownVerbs is the list displayed. Both are
     * rebuilt as fresh copies on every mode change, so the clear() in the search handler never
     * empties allVerbs or favoriteVerbs.
     */
    class VerbAdapter extends BaseAdapter {
        ArrayList<VerbEntry> favoriteVerbs = new ArrayList<>();
        ArrayList<VerbEntry> allVerbs = new ArrayList<>();
        ArrayList<VerbEntry> baseVerbs;
        ArrayList<VerbEntry>      shownVerbs;

        /**
         * Scans the list by id, so each call costs the list's size. getView calls it once per row
         * against favoriteVerbs.
         */
        public boolean containsId(int id, ArrayList<VerbEntry> list)
        {
            for(int i=0;i<list.size();i++)
            {
                if(id==list.get(i).id)
                    return true;

            }
            return false;
        }
        /**
         * Clearing first keeps repeated calls from onResume from duplicating entries. If
         * getFavorites returns null, the resulting NullPointerException is caught and the list
         * stays empty.
         */
        public void loadFavorites() {
            favoriteVerbs.clear();

            try {
                Cursor cursor = dbHelper.getFavorites();
                while (cursor.moveToNext()) {
                    favoriteVerbs.add(new VerbEntry(cursor.getString(1), cursor.getInt(0)));

                }

                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Needs dbHelper to be set beforehand, because it queries at once. A failed query leaves
         * allVerbs empty, and the list then shows nothing.
         */
        public VerbAdapter() {
            try {
                Cursor verbsCursor = dbHelper.getVerbs();
                while (verbsCursor.moveToNext()) {
                    allVerbs.add(new VerbEntry(verbsCursor.getString(1), verbsCursor.getInt(0)));
                }
                verbsCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Separate copies, so filtering shownVerbs leaves baseVerbs and allVerbs intact.
            baseVerbs = new ArrayList<>(allVerbs);
           shownVerbs= new ArrayList<>(baseVerbs);
            loadFavorites();
        }

        @Override
        public int getCount() {
            return shownVerbs.size();
        }

        @Override
        public Object getItem(int position) {
            return shownVerbs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the row position, not the verb id; onItemClick reads the id from shownVerbs
            // instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call instead of reusing convertView. Each row
            // therefore starts with the layout's default icon and not-activated state, and only
            // favorites need changing.
            convertView = getLayoutInflater().inflate(R.layout.verb, parent, false);
            ((TextView) convertView.findViewById(R.id.verbe)).setText(String.valueOf(shownVerbs.get(position).verb));
            if (containsId(shownVerbs.get(position).id,favoriteVerbs)) {
                ImageView imageView = convertView.findViewById(R.id.verbe_fav);
                imageView.setImageResource(R.drawable.ic_favorite_black_24px);
                // The activated state is how onItemClick learns that the tapped row is a favorite.
                convertView.setActivated(true);
            }
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_english_verbs_list);

        adRequest = new AdRequest.Builder().build();
        adView = findViewById(R.id.adView1);
        adView.loadAd(adRequest);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.default_data);
        // The password is Remote Config's dbKey value as it stands now, before the fetch below.
        // getInstance only initializes on its first call, so if the splash screen already ran
        // init, this argument is not used.
        dbHelper = VerbDatabaseHelper.getInstance(this, remoteConfig.getString(dbKey));

        context = this;

        navigationView = findViewById(R.id.navigationView);
        navigationView.bringToFront();
        navigationView.setNavigationItemSelectedListener(this);
        drawerLayout = findViewById(R.id.drawer);


        ImageButton imageButton = findViewById(R.id.log);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        listView = findViewById(R.id.listView);
        searchIcon = findViewById(R.id.search);
        searchEditText = findViewById(R.id.editText);
        // Built only after dbHelper is assigned, because the constructor queries the database at
        // once.
        verbAdapter = new VerbAdapter();


        listView.setAdapter(verbAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), EnglishVerbsConjugationActivity.class);
                // position indexes shownVerbs, the filtered list the ListView shows, so the intent
                // carries the tapped verb even while a search is active.
                intent.putExtra("id", verbAdapter.shownVerbs.get(position).id);
                intent.putExtra("verb", verbAdapter.shownVerbs.get(position).verb);
                if (view.isActivated())
                    intent.putExtra("fav", true);
                startActivity(intent);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Rebuilds shownVerbs from baseVerbs by case-insensitive prefix: typing "Br" keeps
            // "bring" and "break" but not "abroad". An empty field matches every entry, because
            // every string starts with the empty string, so clearing the search restores the whole
            // base list.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verbAdapter.shownVerbs.clear();

                for (int i = 0; i < verbAdapter.baseVerbs.size(); i++) {
                    if (verbAdapter.baseVerbs.get(i).verb.toLowerCase().startsWith(String.valueOf(s).toLowerCase()))
                        verbAdapter.shownVerbs.add(verbAdapter.baseVerbs.get(i));
                }
                verbAdapter.notifyDataSetChanged();
            }

            public void afterTextChanged(Editable s) {

            }
        });
        // fetch(1) accepts a cached result at most one second old. A successful fetch is activated
        // and sets configFetched, which onBackPressed checks. A failed fetch leaves configFetched
        // at 0 for the life of this activity.
        remoteConfig.fetch(1).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activate();
                    configFetched = 1;
                }
            }
        });
        // The image task sets dialogIcon when it is done, so onCreate does not wait for it.
        if (remoteConfig.getBoolean(enableKey)) {

            // enableKey is read before the fetch above completes, so it reflects whatever values
            // are active at this moment.
            new ImageLoadTask().execute();
        }


    }


    @Override
    protected void onDestroy() {
        // Closes the shared helper and its static database. execSql and rawQuery reopen the
        // database on their next call.
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favorites are reloaded each time the activity comes back, so changes to the FAVORITE
        // table show up. In all-verbs mode only the row icons change. In favorite mode, both lists
        // are rebuilt from the whole favorite list, so any filter from the search text is gone
        // until the text changes again.
        verbAdapter.loadFavorites();
        // baseVerbs, which the search filters, is replaced too, so the search finds the current
        // favorites.
        if (favoriteMode == 1) {
            verbAdapter.baseVerbs = new ArrayList<>(verbAdapter.favoriteVerbs);
            verbAdapter.shownVerbs = new ArrayList<>(verbAdapter.baseVerbs);
        }
        verbAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // The drawer closes before any item is handled, whichever item it is.
        drawerLayout.closeDrawer(Gravity.START);
        switch (item.getItemId()) {

            case R.id.verbes:
                // The guard makes a tap on the mode already shown do nothing, so the current
                // filter stays.
                if (favoriteMode == 1) {
                    favoriteMode = 0;
                    // Replacing both lists shows the whole new base even if the search field still
                    // holds text, until that text next changes.
                    verbAdapter.baseVerbs = new ArrayList<>(verbAdapter.allVerbs);
                    verbAdapter.shownVerbs = new ArrayList<>(verbAdapter.baseVerbs);
                    verbAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.favorite:
                if (favoriteMode == 0) {
                    favoriteMode = 1;
                    verbAdapter.baseVerbs = new ArrayList<>(verbAdapter.favoriteVerbs);
                    verbAdapter.shownVerbs = new ArrayList<>(verbAdapter.baseVerbs);
                    verbAdapter.notifyDataSetChanged();
                }
                break;


            case R.id.rate:
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(context);
                LayoutInflater inflater = getLayoutInflater();
                builder.setView(inflater.inflate(R.layout.rate_us, null))
                        // Add action buttons
                        .setNegativeButton(getString(R.string.cencel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(getString(R.string.rate),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked the rate button

                                        RatingBar ratingBar =
                                                ((AlertDialog) dialog).findViewById(R.id.rating);
                                        // Only a rating of 4 or more opens the store page. A lower
                                        // rating does nothing beyond the dialog closing, as
                                        // AlertDialog buttons dismiss it when pressed.
                                        if (ratingBar.getRating() >= 4) {
                                            startActivity(new Intent("android.intent.action.VIEW",
                                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                                            + getPackageName())));
                                            dialog.cancel();
                                        }

                                    }
                                });
                builder.show();
                break;

            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares a plain-text store link for this app's own package through the system
                // chooser targets.
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "Conjugaison Française: "
                                + "https://play.google.com/store/apps/details?id="
                                + getPackageName());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;


            case R.id.more_apps:
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")));
                break;
            case R.id.privacy:
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://privacy-policy.example")));
                break;
            default:
                // Unhandled items return false, so the navigation view does not mark them as
                // selected.
                return false;
        }
        return true;
    }
}
