/*
 * Exercises the static database helper against the copy that the list opened at start. The tests
 * cover a favorite's round trip, failing statements, reopening after the list closed the file,
 * replacing an older file with the asset, and the tense names per table.
 */
package app.dev.english_verbs_conjugation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VerbDatabaseHelperTest {

    private ActivityController<EnglishVerbsList> list;

    @Before
    public void start() throws Exception {
        list = Screens.start();
    }

    private static int count(String sql) {
        Cursor cursor = VerbDatabaseHelper.rawQuery(sql);
        try {
            // Aggregate queries give one row, read from its first column.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void favoriteIsStoredAsWrittenAndDeleted() {
        // Double quotes in the name must survive storage unchanged.
        VerbDatabaseHelper.insertFavorite(5, "say \"hi\"");

        Cursor favorites = list.get().dbHelper.getFavorites();
        favorites.moveToFirst();
        assertEquals(5, favorites.getInt(0));
        assertEquals("say \"hi\"", favorites.getString(1));
        favorites.close();
        VerbDatabaseHelper.deleteFavorite(5);
        assertEquals(0, count("select count(*) from FAVORITE"));
    }

    @Test
    public void failingStatementsGiveNullOrAreOnlyLogged() {
        assertNotNull(VerbDatabaseHelper.rawQuery("select * from VERBS"));
        VerbDatabaseHelper.lastCursor.close();

        // A missing table gives null from rawQuery, and execSql does not throw. VERBS keeps its
        // twelve rows.
        assertNull(VerbDatabaseHelper.rawQuery("select * from MISSING"));
        VerbDatabaseHelper.execSql("insert into MISSING values(1)");
        assertEquals(12, count("select count(*) from VERBS"));
    }

    @Test
    public void databaseReopensAfterTheListClosedIt() {
        VerbDatabaseHelper helper = list.get().dbHelper;
        list.pause().stop().destroy();
        // Destroying the list closed the shared database.
        assertFalse(VerbDatabaseHelper.database.isOpen());

        // The helper must reopen it on use: for verb 3, column 3 reads went.
        Cursor conjugation = helper.getConjugations(3);
        conjugation.moveToFirst();
        assertEquals("went", conjugation.getString(3));
        conjugation.close();
        VerbDatabaseHelper.insertFavorite(3, "go");
        assertEquals(1, count("select count(*) from FAVORITE"));
    }

    @Test
    public void olderFileIsReplacedByTheAsset() throws Exception {
        VerbDatabaseHelper.insertFavorite(3, "go");
        // Marks the file as version 2, below the asset's version 3, so the next init replaces it
        // and the favorite is lost.
        VerbDatabaseHelper.execSql("pragma user_version = 2");
        Screens.freshProcess();

        // freshProcess cleared the statics, so init opens the file anew.
        VerbDatabaseHelper.init(RuntimeEnvironment.getApplication(), "key");

        assertEquals(3, count("pragma user_version"));
        assertEquals(0, count("select count(*) from FAVORITE"));
        assertEquals(12, count("select count(*) from VERBS"));
    }

    @Test
    public void tenseNamesByTable() {
        assertEquals(12, VerbDatabaseHelper.getTenseNames(0).length);
        // Tables 0 and 1 share the twelve tense names. Table 2 has the two participles, and table
        // 3 has none.
        assertArrayEquals(VerbDatabaseHelper.getTenseNames(0), VerbDatabaseHelper.getTenseNames(1));
        assertArrayEquals(new String[]{"Present", "Past"}, VerbDatabaseHelper.getTenseNames(2));
        assertEquals(0, VerbDatabaseHelper.getTenseNames(3).length);
    }
}
