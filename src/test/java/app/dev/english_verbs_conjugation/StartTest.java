/*
 * Starting through the launcher must finish the splash and show the list built from the bundled
 * verbs, with no favorites yet.
 */
package app.dev.english_verbs_conjugation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensTheVerbListWithTheAssetsVerbsAndFinishes() throws Exception {
        EnglishVerbsList list = Screens.start().get();

        // The splash hands over and finishes.
        assertTrue(StartApp.launcher.isFinishing());
        // Sorted without regard to case: X-ray comes last.
        assertEquals(Arrays.asList("be", "do", "eat", "go", "have", "rain", "run", "see", "snow",
                "take", "write", "X-ray"), Screens.rows(list));
        // A fresh database holds no favorite rows.
        assertEquals(0, VerbDatabaseHelper.rawQuery("select * from FAVORITE").getCount());
    }
}
