// Stand-in for SQLCipher's Cursor (SQLCipher's native library loads only on Android): the cursors
// of the stand-in SQLiteDatabase, which are Android's own.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
