/*
 * Checks the conjugation screen by tapping a verb on the real list, which each test starts afresh,
 * and reading back what the screen built. Every section is a layout of table views, and tables
 * flattens one section into its headers and texts. The tests cover a regular verb, be, a verb
 * conjugated with it alone, a failing query, the speech settings dialog and the interstitial
 * counter kept in the package's preferences.
 */
package app.dev.english_verbs_conjugation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConjugationTest {

    private ActivityController<EnglishVerbsList> list;

    @Before
    public void start() throws Exception {
        list = Screens.start();
    }

    /** The headers and the texts of one section's tables. */
    private static String[][] tables(EnglishVerbsConjugationActivity screen, int section) {
        LinearLayout layout = screen.findViewById(section);
        // Row 0 holds the headers and row 1 the texts, one column per table. A hidden header gives
        // null, which is why the imperative and infinitive expect {null}.
        String[][] tables = new String[2][layout.getChildCount()];
        for (int i = 0; i < layout.getChildCount(); i++) {
            View table = layout.getChildAt(i);
            View header = table.findViewById(R.id.temps);
            tables[0][i] = header.getVisibility() == View.VISIBLE ? Screens.text(table, R.id.temps) : null;
            tables[1][i] = Screens.text(table, R.id.webView);
        }
        return tables;
    }

    @Test
    public void regularVerbGetsEveryTableWithTheThirdPersonForm() {
        EnglishVerbsConjugationActivity screen = Screens.open(list, "go").get();

        assertEquals("go", Screens.text(screen.getWindow().getDecorView(), R.id.conj_verbe));
        String[][] indicative = tables(screen, R.id.indicative);
        // The indicative headers must be exactly the tense names of table 0, in order.
        assertArrayEquals(VerbDatabaseHelper.getTenseNames(0), indicative[0]);
        assertEquals("I go\nYou go\nHe/She/It goes\nWe go\nYou go\nThey go", indicative[1][0]);
        assertEquals("I went\nYou went\nHe/She/It went\nWe went\nYou went\nThey went", indicative[1][1]);
        assertEquals("I have gone\nYou have gone\nHe/She/It has gone\nWe have gone\nYou have gone\nThey have gone",
                indicative[1][3]);
        assertEquals("They will have been going", indicative[1][11].split("\n")[5]);
        assertArrayEquals(new String[][]{{"Present", "Past"}, {"going", "gone"}}, tables(screen, R.id.participe));
        assertArrayEquals(new String[][]{{null}, {"go\nlet's go\ngo"}}, tables(screen, R.id.imperative));
        assertArrayEquals(new String[][]{{null}, {"to go"}}, tables(screen, R.id.infinitive));
    }

    @Test
    public void beTakesItsOwnPresentAndPast() {
        String[] indicative = tables(Screens.open(list, "be").get(), R.id.indicative)[1];

        assertEquals("I am\nYou are\nHe/She/It is\nWe are\nYou are\nThey are", indicative[0]);
        assertEquals("I was\nYou were\nHe/She/It was\nWe were\nYou were\nThey were", indicative[1]);
        assertEquals("I am being\nYou are being\nHe/She/It is being\nWe are being\nYou are being\nThey are being",
                indicative[2]);
    }

    @Test
    public void starredVerbIsConjugatedWithItAlone() {
        EnglishVerbsConjugationActivity screen = Screens.open(list, "rain").get();

        assertEquals("rain", Screens.text(screen.getWindow().getDecorView(), R.id.conj_verbe));
        String[] indicative = tables(screen, R.id.indicative)[1];
        // All twelve tenses remain, each with a single line.
        assertEquals(12, indicative.length);
        assertEquals("It rains", indicative[0]);
        assertEquals("It rained", indicative[1]);
        assertEquals("It is raining", indicative[2]);
        assertEquals("It has been raining", indicative[9]);
        assertEquals("to rain", tables(screen, R.id.infinitive)[1][0]);
    }

    @Test
    public void screenClosesWhenTheConjugationQueryFails() {
        // Removing the table makes the screen's query fail, and the screen must then finish.
        VerbDatabaseHelper.execSql("drop table CONJUGATION");

        assertTrue(Screens.open(list, "go").get().isFinishing());
    }

    /** The pitch and rate that the engine was given, in hundredths. */
    private static int[] voice(EnglishVerbsConjugationActivity screen) {
        // TextToSpeech keeps the values from setPitch and setSpeechRate in its private mParams
        // Bundle, each times 100.
        Bundle params = ReflectionHelpers.getField(screen.textToSpeech, "mParams");
        return new int[]{params.getInt("pitch"), params.getInt("rate")};
    }

    @Test
    public void speechSaysTheTablesTextWithThePitchAndSpeedChosenInTheDialog() {
        EnglishVerbsConjugationActivity screen = Screens.open(list, "go").get();
        View table = ((LinearLayout) screen.findViewById(R.id.indicative)).getChildAt(1);
        View speak = table.findViewById(R.id.speech);

        speak.performClick();
        assertEquals(Screens.text(table, R.id.webView), shadowOf(screen.textToSpeech).getLastSpokenText());
        // A first tap, made before the dialog is ever used, speaks at normal pitch and rate, 1.0
        // each.
        assertArrayEquals(new int[]{100, 100}, voice(screen));

        speak.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar pitch = dialog.findViewById(R.id.pitch), speed = dialog.findViewById(R.id.speed);
        // Both bars start at 50, the progress that stands for 1.0, so a setting is progress / 50.
        // Speed 75 gives 1.5, which is stored as 150.
        assertArrayEquals(new int[]{50, 50}, new int[]{pitch.getProgress(), speed.getProgress()});
        pitch.setProgress(4);
        speed.setProgress(75);
        // Confirming the dialog applies the bars. Idling runs what the click posted before the
        // next tap speaks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        speak.performClick();
        // The pitch is raised to the floor of 10, so 10 / 50.
        assertArrayEquals(new int[]{20, 150}, voice(screen));
    }

    @Test
    public void fourthOpeningLoadsAnInterstitialThatBackShows() {
        // The counter lives in the preferences named after the package, under the key inter.
        SharedPreferences preferences = list.get().getSharedPreferences(list.get().getPackageName(),
                Context.MODE_PRIVATE);
        for (int opening = 1; opening <= 4; opening++) {
            ActivityController<EnglishVerbsConjugationActivity> screen = Screens.open(list, "go");
            // Each opening adds one up to 3, so the fourth opening still reads 3.
            assertEquals(Math.min(opening, 3), preferences.getInt("inter", 0));
            Screens.back(screen, list);
        }
        // After the fourth opening, back on the screen has reset the counter to 0.
        assertEquals(0, preferences.getInt("inter", 0));
    }
}
