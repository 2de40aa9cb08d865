/*
 * Checks the prompt to install another package that back on the verb list shows, which depends on
 * the remote values that the fetch brings. serve writes the values to a temporary file and points
 * the config stub at it, and fetched waits until the list reports the activation. The @After step
 * clears the property so that a later list's fetch fails as it would offline. Screens.start, which
 * also drops the config singleton, starts every list except the second one in the first test.
 */
package app.dev.english_verbs_conjugation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InstallPromptTest {

    private static final String PACKAGE = "com.example.dictionary";

    /** Points the remote config at a file of these key=value lines. */
    private static void serve(String lines) throws Exception {
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), lines.getBytes("UTF-8"));
        // A file URI, so the stub's URL.openStream reads it without any network.
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, file.toURI().toString());
    }

    /** Waits for the verb list's fetch to be activated. */
    private static EnglishVerbsList fetched(EnglishVerbsList list) throws Exception {
        // Up to 500 rounds of 10 ms. Idling lets the fetch's completion listeners run on the main
        // looper.
        for (int i = 0; i < 500 && list.configFetched == 0; i++) {
            Thread.sleep(10);
            Screens.idle();
        }
        assertEquals(1, list.configFetched);
        return list;
    }

    private static AlertDialog backShowsPrompt(EnglishVerbsList list) {
        Screens.pressBack(list);
        // While the prompt is up, back has not closed the list.
        assertFalse(list.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Try the dictionary", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @After
    public void noRemoteConfig() {
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
    }

    @Test
    public void backPromptsToInstallThePackageOnceFetched() throws Exception {
        // Takes the image's connection and answers nothing until it is closed.
        ServerSocket silent = new ServerSocket(0);
        // Closes the socket after 10 seconds even if the test stops early, so the image load
        // cannot wait forever.
        new Thread(() -> {
            try {
                Thread.sleep(10000);
                silent.close();
            } catch (Exception e) {
            }
        }).start();
        // The image URL points at the silent socket, so its load neither succeeds nor fails until
        // the socket closes.
        serve("enable=true\ntitle=Try the dictionary\nimg=https://localhost:" + silent.getLocalPort()
                + "/icon.png\npakg=" + PACKAGE);
        EnglishVerbsList first = fetched(Screens.start().get());
        assertNull(first.dialogIcon);

        AlertDialog dialog = backShowsPrompt(first);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // Accepting opens the store page of the package, then finishes the list.
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE,
                shadowOf(first).getNextStartedActivity().getDataString());
        assertTrue(first.isFinishing());

        // "enable" was true when this one was created: it does not wait for the image, which
        // cannot be loaded.
        EnglishVerbsList second = fetched(Robolectric.buildActivity(EnglishVerbsList.class).setup().get());
        assertNull(second.dialogIcon);
        // Closing the socket makes the image load fail, and the list then falls back to its
        // bundled icon, which the loop waits for.
        silent.close();
        for (int i = 0; i < 500 && second.dialogIcon == null; i++) {
            Thread.sleep(10);
            Screens.idle();
        }
        assertEquals(R.drawable.ic_more_apps_24px, shadowOf(second.dialogIcon).getCreatedFromResId());
        dialog = backShowsPrompt(second);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        // Declining starts nothing but still closes the list.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertTrue(second.isFinishing());
    }

    @Test
    public void backJustClosesTheListWithoutFetchEnableOrWithThePackageInstalled() throws Exception {
        // No URL is set, so the fetch fails and back closes the list at once.
        EnglishVerbsList list = Screens.start().get();
        Screens.pressBack(list);
        assertTrue(list.isFinishing());

        serve("enable=false\ntitle=Try the dictionary\npakg=" + PACKAGE);
        list = fetched(Screens.start().get());
        Screens.pressBack(list);
        assertTrue(list.isFinishing());

        serve("enable=true\ntitle=Try the dictionary\npakg=" + PACKAGE);
        PackageInfo installed = new PackageInfo();
        installed.packageName = PACKAGE;
        // Once the package manager knows the package, no prompt is shown even with enable true.
        shadowOf(list.getPackageManager()).installPackage(installed);
        list = fetched(Screens.start().get());
        Screens.pressBack(list);
        assertTrue(list.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
