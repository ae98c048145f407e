/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric does not have.
 * It is the host's part: it answers the queries, updates, inserts and deletes that the app sends
 * to MediaStore.Audio over an in-memory SQLite table with MediaStore's column names. Whoever plays
 * the host (a test, the start command) registers it and fills it with rows for local audio files.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileNotFoundException;


public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "audio";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Media.TITLE + " TEXT, " + Media.ARTIST + " TEXT, " + Media.ALBUM + " TEXT, "
                + Media.ALBUM_ID + " INTEGER DEFAULT 0, " + Media.DURATION + " INTEGER DEFAULT 0, "
                + Media.DATE_ADDED + " INTEGER DEFAULT 0, " + Media.YEAR + " INTEGER DEFAULT 0, "
                + Media.SIZE + " INTEGER DEFAULT 0, " + Media.TRACK + " INTEGER DEFAULT 0, "
                + Media.MIME_TYPE + " TEXT, " + Media.DATA + " TEXT, " + Media.BITRATE + " INTEGER DEFAULT 0, "
                + Media.IS_MUSIC + " INTEGER DEFAULT 1)");
        return true;
    }

    /** A selection narrowed to the row that a ".../media/ID" uri names. */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        String id = Media._ID + " = " + ContentUris.parseId(uri);
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, where(uri, selection), selectionArgs);
    }

    /** Opens the audio file of the row that a ".../media/ID" uri names (its DATA column), as the players
     *  read it through the media provider. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query(TABLE, new String[] {Media.DATA}, where(uri, null), null, null, null, null)) {
            if (!isItem(uri) || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
