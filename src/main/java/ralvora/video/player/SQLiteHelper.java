/*
 * Creates and upgrades the app's SQLite schema of plain varchar and int tables with no keys. A
 * fresh install gets all five tables from onCreate. onUpgrade adds tables according to the old
 * version, so an upgrade from version 1 creates videolisttemp, useriadd, msgs and useri, and an
 * upgrade from version 2 creates only videolisttemp.
 */
package ralvora.video.player;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
    public SQLiteHelper(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);
    }
	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table videolisttemp ( id varchar , path varchar )");
        db.execSQL("create table useriadd (useri varchar, id varchar, var varchar)");
        db.execSQL("create table msgs (pos int, id varchar, usero varchar, msg varchar, date2 varchar, ok2 varchar, option varchar)");
        db.execSQL("create table useri (useri varchar, key varchar, nick varchar)");
        db.execSQL("create table videostemp (pos int, id varchar)");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        // The checks are cumulative rather than exclusive: each adds what every version up to its
        // bound lacked.
        if (versionAnterior<=2){
            db.execSQL("create table videolisttemp ( id varchar , path varchar )");
        }
        if (versionAnterior<=1){
            db.execSQL("create table useriadd (useri varchar, id varchar, var varchar)");
            db.execSQL("create table msgs (pos int, id varchar, usero varchar, msg varchar, date2 varchar, ok2 varchar, option varchar)");
            db.execSQL("create table useri (useri varchar, key varchar, nick varchar)");
        }
	}
}
