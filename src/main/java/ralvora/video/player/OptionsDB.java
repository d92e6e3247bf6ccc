/*
 * Keeps the app's local state in one SQLite database through static helpers, each of which opens
 * its own SQLiteHelper, runs its statements and closes the database. Messages queued by
 * sendMsgTemp start with flag '0' in msgs. getMsgsTemp reads the ones still at '0', and updOkMsg
 * sets them to '1'. saveAddPath links a user and message id to a path in useriadd. isVideoPending
 * and idOk then check that link and flag to tell whether a path or message is still outstanding.
 */
package ralvora.video.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OptionsDB 
{
	public static final int  DBVersion = 3;
	public static final String DB = "RalvoraVideoPlayer";

	//Guarda los videos local
	public static void saveVideosTemp(List<VideoDATA> List1,Context context){
		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion); 
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			// Clearing the table first makes the stored rows mirror the list exactly, keyed by
			// list index: a list of 3 gives keys 0, 1 and 2.
			db.execSQL("delete from videostemp");
			for(int x=0;x<List1.size();x++){
				db.execSQL("insert into videostemp values(? , ?)",new Object[]{x,List1.get(x).DATA});
			}
			db.close();
		}	
	}
	
	public static void saveVideoListTemp(String id,String path,Context context){
		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion); 
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			// Deleting before inserting leaves at most one row per id, so a repeated id replaces
			// its path.
			db.execSQL("delete from videolisttemp  where id=?",new Object[]{id});
			db.execSQL("insert into videolisttemp values(? , ?)",new Object[]{id,path});
			db.close();
		}	
	}
	
	public static String getPathVideoListTemp(String id,Context context){
		String path = "";

		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion); 
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			Cursor c = db.rawQuery("select path from videolisttemp  where id=?",new String[]{id});
			// If several rows match, the last one read wins; with none, the empty string is
			// returned.
			while(c.moveToNext()){
				path = c.getString(0);
			}
			c.close();
			db.close();
		}
		return path;		
	}
	
	
	//Obtiene los videos local
	public static List<String> getVideosTemp(Context context){
		List<String> path = new ArrayList<String>();
		
		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion); 
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			// Only the first-column keys are returned, not the stored DATA values.
			Cursor c = db.rawQuery("select id from videostemp",null);
			while(c.moveToNext()){
				path.add(c.getString(0));
			}
			c.close();
			db.close();
		}	
		return path;
	}
	
	//Obtiene el pass guardado
	public static String[] getPass(Context context){
		// With no stored user this stays two empty strings, which Init treats as not registered. A
		// stored row gives three entries in saveRegister's order, so callers must not rely on the
		// array length.
		String[] s = new String[]{"",""};
		
		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion); 
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			Cursor c = db.rawQuery("select * from useri",null);
			if(c.moveToNext()){
				s = new String[]{c.getString(0),c.getString(1),c.getString(2)};
			}
			c.close();
			db.close();
		}
		return s;

	}
	
	//Guarda el pass
	public static void saveRegister(String useri,String key,String nick,Context context){
		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion); 
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			// The table is emptied first, so it holds a single registration at most.
			db.execSQL("delete from useri");
			db.execSQL("insert into useri values(? , ? , ?)",new Object[]{useri,key,nick});
			db.close();
		}
		
	}
	
	public static void sendMsgTemp(String id,String usero,String msg,String option,Context context){
		DateFormat d = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String date = d.format(new Date());
		int i = 0;
		
		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion); 
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			Cursor c = db.rawQuery("select count(*) from msgs",null);
			if(c.moveToNext()){
				// The new message number is the row count plus one, read before inserting: 4
				// existing rows give 5.
				i = Integer.valueOf(c.getString(0)).intValue()+1;
			}

			// The literal '0' is the completion flag that getMsgsTemp filters on and updOkMsg sets
			// to '1'.
			db.execSQL("insert into msgs values( ? , ? , ? , ? , ? , '0' , ? )",new Object[]{i,id,usero,msg,date,option});
			c.close();
			db.close();
		}		
	}
	
	//Obtiene los msgs no completados
	public static List<V.DATAMSG> getMsgsTemp(Context context){
		List<V.DATAMSG> msgs = new ArrayList<V.DATAMSG>();
		
		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion); 
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			Cursor c = db.rawQuery("select * from msgs where ok2='0'",null);
			while(c.moveToNext()){
				// The first column is parsed as an int; the remaining six are passed as strings in
				// table order.
				msgs.add( (new V()).new DATAMSG(Integer.valueOf(c.getString(0)).intValue(),c.getString(1),c.getString(2),c.getString(3),c.getString(4),c.getString(5),c.getString(6)));
			}
			c.close();
			db.close();
		}
		return msgs;
		
	}
	
	//Agrega un path para un usuario y un id
	public static void saveAddPath(String useri,String id,String var,Context context){
				
		//Almacena en DB
		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion); 
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			// Replaces any earlier path for the same user and id pair.
			db.execSQL("delete from useriadd where useri=? and id=?",new Object[]{useri,id});
			db.execSQL("insert into useriadd values(? , ? , ?)",new Object[]{useri,id,var});
			db.close();
		}		
	}
	
	public static void updOkMsg(String id,Context context){
		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion); 
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			// Matches on the message id given to sendMsgTemp and flags every row with that id.
			db.execSQL("update msgs set ok2='1' where id=?",new Object[]{id});
			db.close();
		}
	}
	
	public static boolean isVideoPending(String path,Context context){
		boolean b = false;
		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion);
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			// A path is pending while some useriadd row for it carries the id of a message still
			// flagged '0'; Init writes both rows with the same id.
			Cursor c = db.rawQuery("select * from useriadd where var=? and id in(select id from msgs where ok2='0')",new String[]{path});
			while(c.moveToNext()){
				b = true;
			}
			c.close();
			db.close();
		}
		return b;
		
	}
	
	public static boolean idOk(String id,Context context){
		boolean ok = false;
		
		SQLiteHelper usdbh = new SQLiteHelper(context,DB,null,DBVersion); 
		SQLiteDatabase db = usdbh.getWritableDatabase();
		if(db!=null){
			Cursor c = db.rawQuery("select * from msgs where id=?",new String[]{id});
			while(c.moveToNext()){
				// Column 5 is the completion flag, so one completed row with this id is enough for
				// true.
				if(c.getString(5).equals("1")){
					ok = true;
				}
			}
			c.close();
			db.close();
		}
		return ok;
	}
}
