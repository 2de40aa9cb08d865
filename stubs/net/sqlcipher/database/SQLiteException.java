// Stand-in for SQLCipher's SQLiteException (SQLCipher's native library loads only on Android).
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
