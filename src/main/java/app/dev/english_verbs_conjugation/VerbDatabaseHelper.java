/*
 * Opens the verbs database, encrypted with SQLCipher, as a process-wide singleton whose
 * connection, path and password sit in static fields. init must run before any query. It creates
 * the helper and copies the bundled asset into the databases folder when the file cannot be
 * opened. It then reopens the file writable, copies the asset again when onUpgrade flagged a newer
 * version, and makes sure the FAVORITE table exists. The static execSql and rawQuery serve every
 * query afterwards; they reopen a closed connection and print errors rather than throw them.
 */
package app.dev.english_verbs_conjugation;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

class VerbDatabaseHelper extends SQLiteOpenHelper {

    public static SQLiteDatabase database;

    private static VerbDatabaseHelper instance;
    private static String databasePath = "";
    private static String password = "";
    /**
     * Holds the cursor of the latest rawQuery, or null if that query failed.
     */
    static Cursor lastCursor;

    private Context context;
    // Set by onUpgrade: init copies the asset once the helper has closed the file.
    private boolean upgradePending;

    public VerbDatabaseHelper(Context context) {
        // getWritableDatabase opens the file under this name and compares its stored version with
        // 3, and a lower stored version triggers onUpgrade.
        super(context, "encrypted_DB", null, 3);


        this.context = context;
        // Sets the static path that openDatabase and copyDatabaseFromAssets both build on, so a
        // helper must be constructed before either runs.
        if (Build.VERSION.SDK_INT >= 17)
            databasePath = this.context.getApplicationInfo().dataDir + "/databases/";
        else
            databasePath = "/data/data/" + this.context.getPackageName() + "/databases/";

    }

    /**
     * Values are formatted into the SQL text. A verb written a"b is stored as "a""b", so the quote
     * stays inside the string. Inserting the same id twice breaks the primary key, and execSql
     * prints that error instead of throwing it.
     */
    public static void insertFavorite(int id, String verb) {
        // Double quotes inside the quoted value are escaped by doubling them
        execSql(String.format("insert into %s values(%s,\"%s\")", FAVORITE, String.valueOf(id),
                String.valueOf(verb).replace("\"", "\"\"")));
    }

    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * A missing or unreadable file raises SQLiteException, which is swallowed here. The returned
     * boolean is the only failure signal, and init copies the asset when it is false.
     */
    private static boolean openDatabase() {
        try {
            database = SQLiteDatabase.openDatabase(databasePath + "encrypted_DB", password,
                    null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException sqLiteException) {
        }
        return database != null;
    }
    private static final String FAVORITE="FAVORITE";
    /**
     * Overwrites any file already at the path. mkdir creates only the last folder, so the app's
     * data directory must already exist.
     */
    private static void copyDatabaseFromAssets(Context context) throws IOException {
        InputStream inputStream = context.getAssets().open("encrypted_DB");
        File file = new File(databasePath);
        if (!file.exists())
            file.mkdir();
        OutputStream outputStream = new FileOutputStream(databasePath + "encrypted_DB");
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) > 0)
            outputStream.write(buffer, 0, length);
        outputStream.flush();
        outputStream.close();
        inputStream.close();
        System.out.println("encrypted_DB copied");
    }

    /**
     * "if not exists" lets this run on every init without failing once the table is there.
     */
    public static void createFavoriteTable() {
        execSql("create table if not exists "+FAVORITE+"(id INTEGER PRIMARY KEY,VARCHAR verb, FOREIGN KEY(id) REFERENCES VERBS(id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The whole file is replaced with the asset copy, so rows written at runtime are not
        // carried over. db holds the file open in the upgrade's transaction here, so init copies it.
        if (newVersion > oldVersion)
            upgradePending = true;

    }

    public static void deleteFavorite(int id) {
        execSql(String.format("delete from %s where id=%s", FAVORITE, String.valueOf(id)));
    }

    /**
     * Any exception, whether an SQL error or a null database, is printed and swallowed, so callers
     * cannot tell whether the statement ran.
     */
    public static void execSql(String sql) {
        try {
            if (!database.isOpen())
                database = instance.getWritableDatabase(password);

            database = instance.getWritableDatabase(password);
            database.execSQL(sql);
        } catch (Exception e) {
            System.out.println("DB ERROR  " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * init only acts while instance is null, so after the first call the password argument is
     * ignored and the existing helper is returned.
     */
    static VerbDatabaseHelper getInstance(Context ctx, String mPassword) {
        init(ctx, mPassword);
        return instance;
    }

    /**
     * Order matters. The helper is created first, as it sets databasePath. The file is copied when
     * it cannot be opened, then the helper is opened writable so it sees the copied file.
     */
    public static void init(Context context, String mPassword) {
        if (instance == null) {
            password = mPassword;
            instance = new VerbDatabaseHelper(context);
            if (!openDatabase()) {
                try {
                    copyDatabaseFromAssets(context);
                } catch (IOException ex) {
                    System.out.println("encrypted_DB does not exists ");
                }
            }
            // Opening writable is what runs onUpgrade when the stored version is below 3, so the
            // upgradePending check has to follow this line.
            database = instance.getWritableDatabase(password);
            if (instance.upgradePending) {
                // Closing first releases the file before the asset copy overwrites it, and the
                // line below reopens the new copy.
                instance.close();
                try {
                    copyDatabaseFromAssets(context);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                database = instance.getWritableDatabase(password);
            }

            try {
                createFavoriteTable();
            } catch (Exception ex) {
                System.out.println("Error create Fav :" + ex.getMessage());
            }
            System.out.println("instance of  encrypted_DB created ");

        }

    }

    public static Cursor rawQuery(String sql) {
        try {
            if (!database.isOpen())
                database = instance.getWritableDatabase(password);
            // Reset so that a failing query returns null rather than the previous cursor.
            // VerbAdapter's catch blocks handle the null when they call moveToNext on it.
            lastCursor = null;

            lastCursor = database.rawQuery(sql, null);
        } catch (Exception e) {
            System.out.println("DB ERROR  " + e.getMessage());
            e.printStackTrace();
        }
        return lastCursor;
    }

    @Override
    public synchronized void close() {
        // The static database is closed as well, because execSql and rawQuery use that handle.
        if (database != null)
            database.close();
        super.close();
    }


    /**
     * Ids 0 and 1 give the same twelve names, 2 gives two names, and any other id gives an empty
     * array.
     */
    public static String[] getTenseNames(int id) {
        switch (id) {
            case 0:
                return new String[]{"Simple present", "Simple past","Present continuous", "Present perfect","Future","Future perfect",
                         "Past continuous", "Past perfect","Future continuous","Present perfect continuous",
                         "Past perfect continuous", "Future perfect continuous"};
            case 1:
                return new String[]{"Simple present", "Simple past","Present continuous", "Present perfect","Future","Future perfect",
                        "Past continuous", "Past perfect","Future continuous","Present perfect continuous",
                        "Past perfect continuous", "Future perfect continuous"};
            case 2:
                return new String[]{"Present", "Past"};

        }
        return new String[]{};
    }
    public Cursor getVerbs() {
        try {
            // LOWER(verbe) sorts the verbs without regard to case. Callers read the id from column
            // 0 and the verb from column 1 of this select *.
            return rawQuery(String.format("select * from '%s' order by LOWER(verbe);", "VERBS"));

        } catch (Exception ex) {
            Log.e("MyError", "getData():" + ex.getMessage());
        }
        return null;
    }

    public Cursor getConjugations(int id) {


        // The id is formatted into the query as a decimal integer.
        return rawQuery(String.format("Select * from '%s' where id=%s", "CONJUGATION", String.valueOf(id)));

    }

    public Cursor getFavorites() {
        return rawQuery(String.format("Select * from %s",FAVORITE));

    }
}
