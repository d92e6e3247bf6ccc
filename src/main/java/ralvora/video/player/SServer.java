/*
 * Sends a request string to one fixed server endpoint and returns its reply. The request is
 * encrypted with Encryption.encripta, URL-encoded and sent as the single query parameter d; the
 * reply text goes back through Encryption.desencripta and URLDecoder. put uses a plain GET with
 * browser-like headers. put2 and putVideo POST a multipart body that carries a JPEG made from a
 * Bitmap by OptionsFile.getImg, and putVideo also carries a video file. Request failures are
 * caught in every method, and whatever reply text was gathered, possibly none, is still decrypted
 * and decoded; putVideo also writes the failure's stack trace to OptionsFile.FILE_SERVER_ERROR.
 */
package ralvora.video.player;

import android.graphics.Bitmap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SServer {
	/**
	 * The base ends in '?', so each method appends exactly one parameter, "d=" plus the encoded
	 * cipher text.
	 */
	public static final String URL="http://media.example/Ejemplo1/TestVideos1?";
	public static String put(String s){
		String s1="";
		// Encryption comes first and URL encoding second, so characters of the cipher text survive
		// the query string; the reply is undone in reverse order.
		String s2=URLEncoder.encode(Encryption.encripta(s));
		try{
			int l=0;
			byte[] bf=new byte[1024*4];
			URL url=new URL(URL+"d="+s2);
			URLConnection c=url.openConnection();
			c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			c.setRequestProperty("Accept-Encoding", "gzip, deflate");
			c.setRequestProperty("Accept-Language", "es-ES,es;q=0.8,en-US;q=0.5,en;q=0.3");
			c.setRequestProperty("Cache-Control", "\tmax-age=0");
			c.setRequestProperty("Connection", "keep-alive");
			c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
			InputStream is = c.getInputStream();
			// Reads in 4 KB chunks and appends each as text until read returns -1 at end of
			// stream.
			while((l=is.read(bf))!=-1){
				s1+=new String(bf,0,l);
			}
			is.close();
		}catch(Exception ex){}
		// Also reached after a failure: s1 then holds only what was read before it, which may be
		// nothing.
		return(URLDecoder.decode(Encryption.desencripta(s1)));
	}
	public static String put2(String s,Bitmap bitmap){
		String s1="";
		String s2=URLEncoder.encode(Encryption.encripta(s));
		try {
			// The image goes up as a file: getImg yields the path of a file made from the bitmap,
			// which is sent with the type image/jpeg.
			String pathImg=OptionsFile.getImg(bitmap);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL+"d="+s2);
			MultipartEntity entity = new MultipartEntity();
			FileBody contentFile = new FileBody(new File(pathImg),"image/jpeg");
			// Each part travels under its form field name: userfile for the image and
			// contentString for the fixed text part.
			entity.addPart("userfile", contentFile);
			StringBody contentString = new StringBody("This is contentString");
			entity.addPart("contentString", contentString);
			
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			s1 = EntityUtils.toString(resEntity);
	    } catch(Exception e) {}
		return(URLDecoder.decode(Encryption.desencripta(s1)));
	}
	public static String putVideo(String s,String p,Bitmap b){
		String s1="";
		String s2=URLEncoder.encode(Encryption.encripta(s));
		try {
			String pathImg=OptionsFile.getImg(b);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL+"d="+s2);
			MultipartEntity entity = new MultipartEntity();
			// The video at path p goes as userfile1 and the thumbnail image as userfile2.
			FileBody contentFil1 = new FileBody(new File(p),"video/mp4");
			FileBody contentFil2 = new FileBody(new File(pathImg),"image/jpeg");
			entity.addPart("userfile1", contentFil1);
			entity.addPart("userfile2", contentFil2);
			StringBody contentString = new StringBody("This is contentString");
			entity.addPart("contentString", contentString);
			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			s1 = EntityUtils.toString(resEntity);
	    } catch(Exception e) {
	    	try{
	    		File f=new File(OptionsFile.FOLDER_ERROR);
				if(!f.isDirectory()){
					f.mkdirs();
				}
				// FileWriter without append replaces the file, so only the latest failure's trace
				// is kept.
				FileWriter fstream = new FileWriter(OptionsFile.FILE_SERVER_ERROR);
				BufferedWriter out = new BufferedWriter(fstream);
				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				String stacktrace = result.toString();
				out.write(stacktrace+"\r\n\r\n");
				printWriter.close();
				out.close();
			}catch (Exception ex) {}
	    }
		return(URLDecoder.decode(Encryption.desencripta(s1)));
	}
}
