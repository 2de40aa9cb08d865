/*
 * Shows the conjugated forms of one English verb, loaded by id from VerbDatabaseHelper, as
 * HTML-styled lines grouped into indicative, participle, imperative and infinitive sections.
 * onCreate sets up the text-to-speech engine, the favorite toggle and the ad counter. It then
 * posts a task that reads the verb's five stored forms, builds one HTML string per tense with the
 * format helpers, and passes each section's list to populateLayout, which inflates one row per
 * string. Each row's speech button reads its text aloud using activity-wide pitch and speed
 * values, which a long press lets the user change. The conjugations list is a shared buffer that
 * is filled and cleared section by section.
 */
package app.dev.english_verbs_conjugation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Locale;

public class EnglishVerbsConjugationActivity extends AppCompatActivity {

    LinearLayout indicativeLayout, imperativeLayout, participleLayout, infinitiveLayout;
    Cursor cursor;
    String[] headers;
    Context context;
    /**
     * Pitch and speed are kept on the slider scale and divided by 50 before they reach the engine.
     */
    float speed, pitch;
    private AdView adView;
    VerbDatabaseHelper verbDatabase;
    ImageButton backButton, favButton;
    TextToSpeech textToSpeech;
    FirebaseRemoteConfig remoteConfig;
    AdRequest adRequest;
    SharedPreferences preferences;
    private InterstitialAd interstitialAd;
    /**
     * Remote config key whose string value is passed to VerbDatabaseHelper.getInstance.
     */
    private String configKey = "STR";
    /**
     * Scratch list reused by the conjugation task: it is filled for one section, passed to
     * populateLayout, then cleared before the next section.
     */
    ArrayList<String> conjugations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_english_verbs_conjugation);
        remoteConfig = FirebaseRemoteConfig.getInstance();

        remoteConfig.setDefaultsAsync(R.xml.default_data);
        verbDatabase = VerbDatabaseHelper.getInstance(this,
                remoteConfig.getString(configKey));

        adRequest = new AdRequest.Builder().build();

        adView = findViewById(R.id.adView);
        context = this;

        // On the slider scale, 50 maps to a rate and pitch of 1.0 once divided by 50.
        speed = pitch = 50;
        // The engine initializes asynchronously, and the English locale is only set after onInit
        // reports success.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = textToSpeech.setLanguage(Locale.ENGLISH);
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("SHIT", "Langage not supported ERROR");
                    }
                }
            }
        });

        // Runs on each creation, so the ad counter advances once per opened verb.
        maybeShowInterstitial();
        Bundle extras = getIntent().getExtras();
        if (extras.getString("verb") != null) {
            ((TextView) findViewById(R.id.conj_verbe)).setText(extras.getString("verb"));
        }
        ImageButton back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The initial star state comes from the caller's extra. The click listener below then
        // keeps the button state and the favorites table in step.
        if (extras.getBoolean("fav")) {
            findViewById(R.id.fav).setActivated(true);
        }


        indicativeLayout = findViewById(R.id.indicative);
        imperativeLayout = findViewById(R.id.imperative);
        participleLayout = findViewById(R.id.participe);
        infinitiveLayout = findViewById(R.id.infinitive);
        // Row id of the verb to show; it defaults to 1 when the extra is absent.
        final int id = getIntent().getExtras().getInt("id", 1);
        // Builds and shows all sections. It is posted to a Handler below, so it runs on the main
        // thread after onCreate returns and after the layouts it fills have been looked up.
        Runnable conjugationTask = new Runnable() {
            public void run() {
                adView.loadAd(adRequest);
                cursor = verbDatabase.getConjugations(id);
                // When the helper returns no cursor, the screen closes instead of showing empty
                // sections.
                if (cursor == null) {
                    finish();
                    return;
                }
                cursor.moveToFirst();

                // Columns 1 to 5 are used as base form, third person singular, simple past, -ing
                // form and past participle, and every tense below is built from these five values.
                String verb = cursor.getString(1);
                String thirdPerson = cursor.getString(2);
                String past = cursor.getString(3);
                String gerondif = cursor.getString(4);
                String pastPart = cursor.getString(5);
                cursor.close();

                String[] sbjs;
                String[] blanks;
                String[] be;
                String[] has;
                String[] was;

                if (verb.contains("*")) {
                    // verbs marked with '*' are only conjugated with "It"
                    was = new String[]{"was"};
                    be = new String[]{"is"};
                    has = new String[]{"has"};
                    blanks = new String[]{""};
                    sbjs = new String[]{"It"};
                    verb = verb.replace("*", "");

                } else {
                    // Six subjects; index 2 is "He/She/It", which formatLinesWithThirdPerson gives
                    // the third person form, as it does a lone "It".
                    sbjs = "I-You-He/She/It-We-You-They".split("-");
                    // Empty auxiliaries serve tenses whose helper word is the same for every
                    // subject, so formatLinesWithPrefix still gets one entry per subject.
                    blanks = new String[]{"", "", "", "", "", ""};
                    be = "am-are-is-are-are-are".split("-");
                    has = "have-have-has-have-have-have".split("-");
                    was = "was-were-was-were-were-were".split("-");
                }

                conjugations.clear();

                // For "be", the first two entries come from the fixed am/are/is and was/were
                // tables instead of the stored forms.
                if (verb.equals("be")) {
                    conjugations.add(formatLines(sbjs, be));
                    conjugations.add(formatLines(sbjs, was));
                } else {
                    conjugations.add(formatLinesWithThirdPerson(sbjs, verb, thirdPerson));
                    conjugations.add(formatLinesWithPrefix(sbjs, blanks, "", past));
                }


                // Entry order must match the header order from getTenseNames(0), because
                // populateLayout pairs entry k with headers[k]. This entry pairs be with the -ing
                // form, giving for example "He/She/It is going".
                conjugations.add(formatLinesWithPrefix(sbjs, be, "", gerondif));
                conjugations.add(formatLinesWithPrefix(sbjs, has, "", pastPart));
                conjugations.add(formatLinesWithPrefix(sbjs, blanks, "will", verb));

                conjugations.add(formatLinesWithPrefix(sbjs, blanks, "will" + " " + "have", pastPart));


                conjugations.add(formatLinesWithPrefix(sbjs, was, "", gerondif));

                conjugations.add(formatLinesWithPrefix(sbjs, blanks, "had", pastPart));

                conjugations.add(formatLinesWithPrefix(sbjs, blanks, "will" + " be", gerondif));

                // has or have, then "been", then the -ing form gives for example "He/She/It has
                // been going".
                conjugations.add(formatLinesWithPrefix(sbjs, has, "been", gerondif));

                conjugations.add(formatLinesWithPrefix(sbjs, blanks, "had" + " " + "been", gerondif));

                conjugations.add(formatLinesWithPrefix(sbjs, blanks, "will" + " " + "have" + " " + "been", gerondif));

                // add the 'Indicative' tense views
                headers = VerbDatabaseHelper.getTenseNames(0);
                populateLayout(indicativeLayout, conjugations, headers);
                conjugations.clear();

                // A single empty subject and auxiliary make one line that holds only the form.
                conjugations.add(formatLinesWithPrefix(new String[]{""}, new String[]{""}, "", gerondif));

                conjugations.add(formatLinesWithPrefix(new String[]{""}, new String[]{""}, "", pastPart));

                // The participle section uses two headers, one for the -ing form and one for the
                // past participle.
                headers = VerbDatabaseHelper.getTenseNames(2);
                populateLayout(participleLayout, conjugations, headers);
                conjugations.clear();

                // Produces three lines: the bare form, "let's" plus the form, and the bare form
                // again. The single empty header hides the title.
                conjugations.add(formatLinesWithPrefix(new String[]{"", "let's", ""}, new String[]{"", "", ""}, "", verb));
                populateLayout(imperativeLayout, conjugations, new String[]{""});
                conjugations.clear();

                // Produces one line: "to" plus the base form.
                conjugations.add(formatLinesWithPrefix(new String[]{"to"}, new String[]{""}, "", verb));
                populateLayout(infinitiveLayout, conjugations, new String[]{""});
            }
        };

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        favButton = findViewById(R.id.fav);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activated state doubles as the favorite flag, so each click flips it and
                // mirrors the change into the favorites table.
                if (favButton.isActivated()) {
                    favButton.setActivated(false);
                    VerbDatabaseHelper.deleteFavorite(getIntent().getIntExtra("id", 0));

                } else {
                    VerbDatabaseHelper.insertFavorite(getIntent().getIntExtra("id", 0),
                            getIntent().getExtras().getString("verb"));
                    favButton.setActivated(true);

                }

            }
        });
        new Handler().post(conjugationTask);
    }

    /**
     * Html.fromHtml turns each <br/> into a newline, so the parsed text ends with one, and
     * stripping it avoids a blank last line. The loop reads charAt(length - 1), so the text needs
     * at least one non-newline character.
     */
    private CharSequence trimTrailingNewlines(CharSequence s) {
        while (s.charAt(s.length() - 1) == '\n')
            s = s.subSequence(0, s.length() - 1);
        return s;
    }

    /**
     * Pairs subjects[i] with verbs[i] and colours the verb, so verbs must be at least as long as
     * subjects. It is used only for the fixed tables of "be".
     */
    public String formatLines(String[] subjects, String[] verbs) {
        String r = "";
        for (int i = 0; i < subjects.length; i++) {
            r = r + subjects[i] + " <b><font color='#FF6633'>" + verbs[i] + "</font></b><br/>";
        }

        return r;
    }

    /**
     * Slot 2 gets the third person form, and so does a lone subject, which covers the asterisk
     * case whose only subject is "It". All other slots get the base form.
     */
    public String formatLinesWithThirdPerson(String[] subjects, String verb,
                                                    String thirdPerson) {
        String r = "";

        for (int i = 0; i < subjects.length; i++) {
            if (i == 2 || subjects.length == 1) {
                r = r + subjects[i] + " <b><font color='#FF6633'>"
                        + thirdPerson
                        + "</font></b><br/>";

            } else {
                r = r + subjects[i] + " <b><font color='#FF6633'>"
                        + verb
                        + "</font></b><br/>";
            }
        }

        return r;
    }

    public String formatLinesWithPrefix(String[] subjects, String[] verbs, String prefix, String verb) {

        String r = "";
        for (int i = 0; i < verbs.length; i++) {
            r = r + subjects[i] + " " + verbs[i] + " " + prefix
                    + " <b><font color='#FF6633'>" + verb
                    + "</font></b><br/>";
        }

        return r;
    }


    /**
     * Inflates one conjugation_verbs row per entry and appends it to the layout. headers must have
     * at least conjugations.size() entries, and an empty header hides that row's title.
     */
    public void populateLayout(LinearLayout layout, ArrayList conjugations,
                               String[] headers) {
        LayoutInflater inflater = getLayoutInflater();
        TextView temps, conjugationView;
        View view;
        for (int k = 0; k < conjugations.size(); k++) {
            view = inflater.inflate(R.layout.conjugation_verbs, null);
            temps = view.findViewById(R.id.temps);
            conjugationView = view.findViewById(R.id.webView);
            Button speechButton = view.findViewById(R.id.speech);
            if (headers[k].equals("")) {
                temps.setVisibility(View.GONE);
            } else {
                temps.setText(headers[k]);
            }

            // The view shows the parsed HTML, so the bold and colour styling are kept.
            conjugationView.setText(trimTrailingNewlines(Html.fromHtml(conjugations.get(k).toString())));

            // The plain text without markup is captured once per row, and it is what the speech
            // button reads.
            String text  = conjugationView.getText().toString();
            speechButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Stored values are divided by 50, so the default 50 gives a rate and pitch of
                    // 1.0, and the lowest stored value, 10, gives 0.2.
                    textToSpeech.setPitch(pitch/50);
                    textToSpeech.setSpeechRate(speed/50);
                    // QUEUE_FLUSH drops whatever is still being spoken, so a new click interrupts
                    // the previous row.
                    textToSpeech.speak(text,TextToSpeech.QUEUE_FLUSH,null);
                }
            });
            // long press opens a dialog with sliders for pitch and speed
            speechButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LayoutInflater inflater = getLayoutInflater();

                    View dialogView = inflater.inflate(R.layout.dialog_pop, null);
                    builder.setView(dialogView);
                    final SeekBar pitch = dialogView.findViewById(R.id.pitch);
                    final SeekBar speed = dialogView.findViewById(R.id.speed);
                    // The sliders start from the current settings. These local SeekBars shadow the
                    // fields, hence the qualified this.
                    pitch.setProgress((int)EnglishVerbsConjugationActivity.this.pitch);
                    speed.setProgress((int)EnglishVerbsConjugationActivity.this.speed);
                    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                             EnglishVerbsConjugationActivity.this.pitch = pitch.getProgress();
                             EnglishVerbsConjugationActivity.this.speed = speed.getProgress();
                            // Values under 10 are raised to 10, so a slider at 0 still yields a
                            // rate and pitch of 0.2 rather than zero.
                            EnglishVerbsConjugationActivity.this.pitch =  EnglishVerbsConjugationActivity.this.pitch< 10 ? 10 : EnglishVerbsConjugationActivity.this.pitch;
                            EnglishVerbsConjugationActivity.this.speed =  EnglishVerbsConjugationActivity.this.speed< 10 ? 10 : EnglishVerbsConjugationActivity.this.speed;
                            dialogInterface.cancel();
                        }
                    });
                    builder.show();

                    return true;
                }
            });
            layout.addView(view);
        }
    }

    /**
     * Counts opened verbs in the "inter" preference: the first three openings store 1, 2 and 3,
     * and from the fourth (stored count 3 > 2) an interstitial is loaded instead of counting
     * further.
     */
    public void maybeShowInterstitial() {
         // onBackPressed uses this field to reset the counter, so it has to be assigned here
         // first.
         preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        int c = preferences.getInt("inter", 0);
        if (c > 2) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.loadAd(adRequest);
        } else {
            preferences.edit().putInt("inter", ++c).apply();
        }
    }
    @Override
    protected void onPause() {
        // Stops any speech when the screen leaves the foreground; the engine itself stays until
        // shutdown.
        textToSpeech.stop();
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        // Finishes without calling super, then stops and releases the speech engine; onDestroy
        // calls shutdown again later.
        finish();
        textToSpeech.stop();
        textToSpeech.shutdown();
        // The interstitial is only shown if loading finished before the user went back. Otherwise
        // the counter stays above 2, and the next opening loads one again.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            // Resetting to 0 restarts the count of three openings before the next interstitial is
            // loaded.
            preferences.edit().putInt("inter", 0).apply();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any exception from resuming the banner is caught and ignored, so onResume still
            // completes.
            adView.resume();
        } catch (Exception e) {
        }
    }
    @Override
    protected void onDestroy() {
        // Releases the speech engine however the screen is closed, not only through back.
        textToSpeech.shutdown();
        super.onDestroy();
    }
}
