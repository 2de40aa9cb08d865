// Stand-in for SQLCipher's SQLiteOpenHelper (SQLCipher's native library loads only on Android): it
// opens or creates the file under the databases folder with Android's SQLite, takes the key and
// does not encrypt, and runs onCreate or onUpgrade by the file's user_version.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final CursorFactory factory;
    private final int version;
    private SQLiteDatabase database;

    /**
     * Unlike SQLCipher's helper, version is not checked to be at least 1.
     */
    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen())
            return database;
        File file = context.getDatabasePath(name);
        file.getParentFile().mkdirs();
        database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        int current = database.database.getVersion();
        // Unlike SQLCipher's helper, no transaction wraps this, so a failing onCreate or onUpgrade
        // keeps partial changes.
        if (current != version) {
            if (current == 0)
                onCreate(database);
            else
                onUpgrade(database, current, version);
            database.database.setVersion(version);
        }
        return database;
    }

    public synchronized void close() {
        if (database != null)
            database.close();
    }
}
