/*
 * Holds the request codes and the inner holder classes that carry a request or a parsed reply. The
 * parsers (DATAV, DATA1, DATAAdd, DATAR) split a reply with Valid.getMsg into name/value pairs and
 * look for their own outer key. They then split that key's value again and read an inner "valid"
 * flag, and DATAV and DATAR read more fields. The holders are inner, non-static classes, so
 * callers build them through an instance, as Video does with new V().new DATAi(...). DATAIMGR
 * builds a URL-encoded request string and uses a bundled drawable when no bitmap is given.
 */
package ralvora.video.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class V 
{
	/**
	 * Option codes carried in DATAi.option; Video sends PLAYVIDEO with the video path as the
	 * payload.
	 */
	public static final int INIT=0;
	public static final int VIDEOS=1;
	public static final int IMAGE=2;
	public static final int PLAYLISTS=3;
	public static final int PLAYVIDEO=4;
	public static final int CONTACTS=11;
	public static final int SEND=12;
	public static final int GET=13;  
	public static final int REGISTER=14;
	public static final int IMAGE2=15;
	public static final int INFO=16;
	public static final int SENDINFO=17;
	public static final int USERS=18; 
	public static final int SEARCH=19;
	public static final int IMAGEADD=110;
	public static final int VIDEOSLIST=111; 
	public static final int VIDEOIMAGE=112;

	public class DATAi
	{
		public int option=0;
		public Object object=null;
		/**
		 * Pairs an option code with its payload; Video hands one to SService.put.
		 */
		public DATAi(int option,Object object)
		{
			this.option=option;
			this.object=object;
		}
	}	

	public class DATAIMG
	{
		public String id="";
		public String ID="";
		public Bitmap b = null;
		public DATAIMG(String id,String ID)
		{
			this.id=id;
			this.ID=ID;	
		}
	}

	public class DATAIMG2
	{
		public String ss="";
		public String id="";
		public Bitmap b = null;
		public DATAIMG2()
		{			
		}
		public DATAIMG2(String ss,String id)
		{
			this.ss=ss;
			this.id=id;	
		}	
	}

	public class DATAIMGR
	{
		public String ss="";
		public Bitmap bitmap = null;
		public String useri="";
		public String pass="";
		public String usero="";
		public String status="";
		public String info="";
		public String nick="";
		public boolean bnull=false;
		/**
		 * When bi is null the bundled imenb drawable is decoded in its place, so callers get a
		 * default picture.
		 */
		public DATAIMGR(String ss,Bitmap bi,Context context)
		{
			this.ss=ss;
			if (bi==null) 
			bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.imenb);
			else bitmap=bi;
		}
		public DATAIMGR(String useri,String pass,String usero,String status,String info,String nick,Bitmap bi,Context context)
		{
			this.status=status;
			this.info=info;
			this.nick=nick;
			
			// msg is encoded here and again inside ss, so it reaches the server encoded twice:
			// "status=a b" becomes "status%3Da+b", then "status%253Da%2Bb".
			String msg="status="+status+"&info="+info+"&nick="+nick;
			msg=URLEncoder.encode(msg);
			ss="tx="+URLEncoder.encode("sendinfo")+"&useri="+URLEncoder.encode(useri)+"&pass="+URLEncoder.encode(pass)+"&usero="+
				URLEncoder.encode(usero)+"&msg="+URLEncoder.encode(msg);
			
			this.useri=useri;
			
			// bnull keeps whether the caller gave a picture, because bitmap is filled with the
			// default picture just below.
			bnull=bi==null;
			
			if (bi==null) 
			bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.imenb);
			else bitmap=bi;
		}		
	}

	public class DATAVIDEOS
	{
		public int order=0;		
		public List<VideoDATA> Listi=new ArrayList<VideoDATA>();
		public Context context=null;
		
		public DATAVIDEOS(Context context,int order)
		{						
			this.context=context;		
			this.order=order;			
		}
	}

	public class DATAV 
	{
		public boolean valid=false;
		
		public List<String[]> videosList=new ArrayList<String[]>();

		public DATAV()
		{			
		}
		/**
		 * The reply is unwrapped in three levels: find "videoslist", then read "valid" and "msg"
		 * inside it, then read the msg pairs. If "videoslist" appears more than once, the last one
		 * wins.
		 */
		public DATAV(String sx,Context context)
		{		
			List<String[]> s=Valid.getMsg(sx);
			String msg="";
			for(int i=0;i<s.size();i++)
			{
				if (s.get(i)[0].equals("videoslist"))
				{valid=true;msg=s.get(i)[1];}							
			}
					
			if (valid)
			{ 
				// Cleared so that only the inner flag decides the result; an inner "valid" other
				// than "1" leaves the list empty.
				valid=false;
		        s=Valid.getMsg(msg);
				for(int i=0;i<s.size();i++)
				{
					if (s.get(i)[0].equals("valid"))valid=s.get(i)[1].equals("1");
					if (s.get(i)[0].equals("msg"))msg=s.get(i)[1];
				}			
		        if (valid)
		        {
		        	s=Valid.getMsg(msg);
		        	// Pairs are taken two at a time and only their values are kept: a=x, b=y, a=z,
		        	// b=w give ["x","y"] and ["z","w"].
		        	for(int i=0;i<s.size();i+=2)
		        	{
		        		videosList.add(new String[]{s.get(i)[1],s.get(i+1)[1]});
		        	}			        
		        }
			}
		}
	}

	public class DATA1
	{
		public boolean valid=false;

		public DATA1()
		{			
		}
		/**
		 * Same two-step check as DATAAdd, with outer key "send"; valid stays false when that key
		 * is missing.
		 */
		public DATA1(String sx)
		{		
			List<String[]> s=Valid.getMsg(sx);
			String msg="";
			for(int i=0;i<s.size();i++)
			{
				if (s.get(i)[0].equals("send"))
				{valid=true;msg=s.get(i)[1];}							
			}
					
			// Cleared so that only an inner "valid" equal to "1" can set it again.
			if (valid) valid=false;
			else return;

			s=Valid.getMsg(msg);
			for(int i=0;i<s.size();i++)
			{
				if (s.get(i)[0].equals("valid"))valid=s.get(i)[1].equals("1");				
			}			

			return;
		}
	}

	public class DATAAdd
	{
		public boolean valid=false;

		public DATAAdd()
		{			
		}
		public DATAAdd(String sx)
		{		
			List<String[]> s=Valid.getMsg(sx);
			String msg="";
			for(int i=0;i<s.size();i++)
			{
				if (s.get(i)[0].equals("sendadd"))
				{valid=true;msg=s.get(i)[1];}							
			}
					
			if (valid) valid=false;
			else return;

			s=Valid.getMsg(msg);
			for(int i=0;i<s.size();i++)
			{
				if (s.get(i)[0].equals("valid"))valid=s.get(i)[1].equals("1");
			}			

			return;
		}
	}

	public class DATAMSG
	{
		public int pos=0;
		public String id="";
		public boolean ok=false;
		public String usero="";
		public String msg="";
		public String date="";
		
		public String option="";
		
		public DATAMSG()
		{			
		}
		/**
		 * ok arrives as text and is true only for "1"; a null ok throws NullPointerException.
		 */
		public DATAMSG(int pos,String id,String usero,String msg,String date,String ok,String option)
		{
			this.pos=pos;
			this.id=id;
			this.ok=ok.equals("1");
			this.usero=usero;
			this.msg=msg;
			this.date=date;
			this.option=option;
		}
		/**
		 * Builds a new outgoing message with a random UUID as id and ok false. The current time is
		 * formatted as MM/dd/yyyy HH:mm:ss in the default time zone.
		 */
		public DATAMSG(String usero,String msg)
		{
			id=UUID.randomUUID().toString();
			ok=false;
			this.usero=usero;
			this.msg=msg;
			DateFormat d = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            date = d.format(new Date()); 
		}
	}	

	public class DATAR 
	{
		public boolean valid=false;
		
		public String useri="";
		public String key="";
		public String nick="";

		public DATAR()
		{			
		}
		/**
		 * saveRegister runs only when the inner "valid" is "1", so a refused register keeps the
		 * saved user. Fields that are missing are saved as "".
		 */
		public DATAR(String sx,Context context)
		{		
			List<String[]> s=Valid.getMsg(sx);
			String msg="";
			for(int i=0;i<s.size();i++)
			{
				if (s.get(i)[0].equals("register"))
				{valid=true;msg=s.get(i)[1];}							
			}
					
			if (valid) valid=false;
			else return;

			s=Valid.getMsg(msg);
			for(int i=0;i<s.size();i++)
			{
				if (s.get(i)[0].equals("valid"))valid=s.get(i)[1].equals("1");
				// Each value is decoded twice because it arrives encoded twice: "a%2520b" becomes
				// "a%20b", then "a b".
				if (s.get(i)[0].equals("key"))key=URLDecoder.decode(URLDecoder.decode(s.get(i)[1]));
				if (s.get(i)[0].equals("useri"))useri=URLDecoder.decode(URLDecoder.decode(s.get(i)[1]));
				if (s.get(i)[0].equals("nick"))nick=URLDecoder.decode(URLDecoder.decode(s.get(i)[1]));
			}			

			if (valid) OptionsDB.saveRegister(useri, key, nick, context);
			return;
		}
	}
}
