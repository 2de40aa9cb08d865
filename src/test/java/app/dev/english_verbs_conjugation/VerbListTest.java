/*
 * Drives the verb list through its search box, navigation drawer, taps and menu items, and starts
 * it as a device would in each test. choose fires a drawer item as if it were tapped, and search
 * sets the box's text so that the list filters as it does while the user types. Changes made on
 * the conjugation screen reach the list only when Screens.back resumes it, so favorites are
 * checked after that step.
 */
package app.dev.english_verbs_conjugation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VerbListTest {

    private static void choose(EnglishVerbsList list, int item) {
        ((NavigationView) list.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
    }

    private static void search(EnglishVerbsList list, String text) {
        ((EditText) list.findViewById(R.id.editText)).setText(text);
    }

    @Test
    public void searchKeepsTheVerbsThatStartWithTheTextWhateverItsCase() throws Exception {
        EnglishVerbsList list = Screens.start().get();

        // Matching is a case-insensitive prefix: R keeps rain and run, x- keeps X-ray, and an
        // empty text brings back all 12.
        search(list, "R");
        assertEquals(Arrays.asList("rain", "run"), Screens.rows(list));
        search(list, "x-");
        assertEquals(Collections.singletonList("X-ray"), Screens.rows(list));
        search(list, "");
        assertEquals(12, Screens.rows(list).size());
    }

    @Test
    public void drawerSwitchesBetweenAllVerbsAndFavorites() throws Exception {
        ActivityController<EnglishVerbsList> controller = Screens.start();
        EnglishVerbsList list = controller.get();
        VerbDatabaseHelper.insertFavorite(9, "run");
        VerbDatabaseHelper.insertFavorite(3, "go");
        // Pausing and resuming makes the list pick up the rows inserted behind its back.
        controller.pause().resume();

        // The log view opens the drawer.
        list.findViewById(R.id.log).performClick();
        DrawerLayout drawer = list.findViewById(R.id.drawer);
        // Nothing draws here, so the opening animation is moved on by hand.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.START); i++) {
            Thread.sleep(5);
            drawer.computeScroll();
            Screens.idle();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        choose(list, R.id.favorite);
        // Favorites are listed by name, so go comes before run although run was inserted first.
        assertEquals(Arrays.asList("go", "run"), Screens.rows(list));
        // A favorite removed on the conjugation screen is not searched any more.
        ActivityController<EnglishVerbsConjugationActivity> screen = Screens.open(controller, "run");
        // The heart removes run from the favorites.
        screen.get().findViewById(R.id.fav).performClick();
        Screens.back(screen, controller);
        search(list, "r");
        // In favorites mode, r finds nothing now that run is gone.
        assertEquals(Collections.emptyList(), Screens.rows(list));
        search(list, "g");
        assertEquals(Collections.singletonList("go"), Screens.rows(list));
        // The mode already shown keeps the current list.
        choose(list, R.id.favorite);
        assertEquals(Collections.singletonList("go"), Screens.rows(list));

        choose(list, R.id.verbes);
        assertEquals(12, Screens.rows(list).size());
        search(list, "r");
        // Choosing all verbs while they are already shown keeps the filtered rows too.
        choose(list, R.id.verbes);
        assertEquals(Arrays.asList("rain", "run"), Screens.rows(list));
    }

    @Test
    public void listShownFirstOnAFreshInstallOpensTheVerbDatabase() throws Exception {
        // Clears the statics and builds the list directly, skipping the splash, so the list has to
        // open the database itself.
        Screens.freshProcess();

        EnglishVerbsList list = Robolectric.buildActivity(EnglishVerbsList.class).setup().get();

        assertEquals(12, Screens.rows(list).size());
    }

    @Test
    public void tapOpensTheConjugationScreenOfThatVerb() throws Exception {
        EnglishVerbsList list = Screens.start().get();

        Intent intent = Screens.tap(list, "go");

        assertEquals(EnglishVerbsConjugationActivity.class.getName(), intent.getComponent().getClassName());
        // go sits at id 3, and a verb that is not a favorite gets no fav extra.
        assertEquals(3, intent.getIntExtra("id", 0));
        assertEquals("go", intent.getStringExtra("verb"));
        assertFalse(intent.hasExtra("fav"));
    }

    @Test
    public void heartTogglesTheFavoriteAndTheListFollows() throws Exception {
        ActivityController<EnglishVerbsList> list = Screens.start();
        ActivityController<EnglishVerbsConjugationActivity> screen = Screens.open(list, "go");
        ImageView heart = screen.get().findViewById(R.id.fav);

        heart.performClick();
        // The heart shows activated once the verb is a favorite.
        assertTrue(heart.isActivated());
        Screens.back(screen, list);
        // Row 3 is go, the fourth verb in the sorted list. Row 2, eat, stays without a heart
        // drawable.
        assertTrue(Screens.row(list.get(), 3).isActivated());
        assertTrue(((ImageView) Screens.row(list.get(), 3).findViewById(R.id.verbe_fav)).getDrawable() != null);
        assertNull(((ImageView) Screens.row(list.get(), 2).findViewById(R.id.verbe_fav)).getDrawable());

        screen = Screens.open(list, "go");
        heart = screen.get().findViewById(R.id.fav);
        // Reopening reads the favorite back, so the heart starts activated and a second tap clears
        // it.
        assertTrue(heart.isActivated());
        heart.performClick();
        assertFalse(heart.isActivated());
        Screens.back(screen, list);
        assertFalse(Screens.row(list.get(), 3).isActivated());
        assertEquals(0, VerbDatabaseHelper.rawQuery("select * from FAVORITE").getCount());
    }

    @Test
    public void backButtonAndDeviceBackCloseTheScreenAndStopSpeech() throws Exception {
        ActivityController<EnglishVerbsList> list = Screens.start();
        // Runs the same checks for the screen's back button and for the device back key.
        for (boolean button : new boolean[]{true, false}) {
            EnglishVerbsConjugationActivity screen = Screens.open(list, "go").get();
            if (button)
                screen.findViewById(R.id.back).performClick();
            else
                Screens.pressBack(screen);
            assertTrue(screen.isFinishing());
            ShadowTextToSpeech speech = shadowOf(screen.textToSpeech);
            // Either way, the speech engine was stopped and shut down.
            assertTrue(speech.isStopped() && speech.isShutdown());
        }
    }

    private static final String STORE = "https://play.google.com/store/apps/details?id=app.dev.english_verbs_conjugation";

    @Test
    public void rateOpensTheStorePageFromFourStars() throws Exception {
        EnglishVerbsList list = Screens.start().get();
        // Three stars start nothing, and four open the app's store page.
        for (int stars = 3; stars <= 4; stars++) {
            choose(list, R.id.rate);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((RatingBar) dialog.findViewById(R.id.rating)).setRating(stars);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screens.idle();
            Intent store = shadowOf(list).getNextStartedActivity();
            assertEquals(stars < 4 ? null : STORE, store == null ? null : store.getDataString());
        }
        choose(list, R.id.rate);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling closes the dialog and starts no activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void shareMoreAppsAndPrivacyStartTheirIntents() throws Exception {
        EnglishVerbsList list = Screens.start().get();

        choose(list, R.id.share);
        // Share sends plain text that ends with the store link.
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
        choose(list, R.id.more_apps);
        // More apps opens the developer's store page, and privacy opens the policy address.
        assertTrue(shadowOf(list).getNextStartedActivity().getDataString().contains("/store/apps/developer?id="));
        choose(list, R.id.privacy);
        assertEquals("https://privacy-policy.example", shadowOf(list).getNextStartedActivity().getDataString());
    }
}
