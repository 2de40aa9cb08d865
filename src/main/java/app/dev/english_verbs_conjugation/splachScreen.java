/*
 * Shows the splash layout while a background task initializes the ad SDKs, SQLCipher's native
 * libraries, the Remote Config defaults and the verbs database, then starts the verb list and
 * closes itself.
 */
package app.dev.english_verbs_conjugation;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import net.sqlcipher.database.SQLiteDatabase;

public class splachScreen extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splach_screen);
        new PreloadTask().execute(this);
    }

    class PreloadTask extends AsyncTask<Context, Void, Void> {

        private String configKey = "STR";

        @Override
        protected Void doInBackground(Context... contexts) {
            MobileAds.initialize(contexts[0], "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
            // SQLCipher's native libraries must be loaded before any database call, so this comes
            // before the helper is created.
            SQLiteDatabase.loadLibs(contexts[0]);
            AppLovinSdk.initializeSdk(getApplicationContext());
            FirebaseRemoteConfig  remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaultsAsync(R.xml.default_data);
            new VerbDatabaseHelper(contexts[0]);
            // init runs here with the dbKey password, so when EnglishVerbsList later calls
            // getInstance, it gets this already-open helper.
            VerbDatabaseHelper.init(contexts[0], remoteConfig.getString(configKey));
            Intent intent = new Intent(getApplicationContext(),
                    EnglishVerbsList.class);
            startActivity(intent);
            finish();
            return null;
        }

    }

}
