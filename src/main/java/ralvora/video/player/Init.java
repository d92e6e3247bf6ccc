package ralvora.video.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.UUID;

public class Init extends Activity {
	
	private static final int START   = 1;
	private static final int STOP    = 0;
	private static final int WAITING = 2;

	private static final int SLEEP	 = 10; 	

	private int mATb = STOP;
	private AsyncTask<String, String, String[]> mAT;

	private UII mUI = new UII();
	private EditText miedit1,miedit2;
	private Button mibutton1;
	private ImageView miimage1,miimage2;
	private RelativeLayout mirelative1,mirelative2,mirelative3;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);    
        
        /* No hay Barra del titulo */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        /* Carga el layout xml */
        setContentView(R.layout.init);
        
        Intent in = new Intent(this, SService.class);
        if (!SService.isRunning()){
        	startService(in);
        }
        
        /* Carga los datos base */
        LoadInit();
        
        /* Carga los UI */
        LoadUI(savedInstanceState);
        
        if(mATb==STOP){
        	// execute() runs onPreExecute on this thread before it returns, so mATb is already
        	// START when onResume runs and no second task is started.
        	mAT = new asyncTask().execute();
        }
       
    }
    
	/* Carga los UI xml */
    private void LoadUI(Bundle bundle){
    	
    	mirelative1 = (RelativeLayout) findViewById(R.id.irelative1);
    	mirelative2 = (RelativeLayout) findViewById(R.id.irelative2);
    	mirelative3 = (RelativeLayout) findViewById(R.id.irelative3);
    	
		//Obtiene las claves
    	String[] s = OptionsDB.getPass(this);
    	// An empty first field means no row exists in useri, so the register view is shown instead
    	// of the upload form.
    	if(s[0].equals("")){
    		mirelative1.setVisibility(View.VISIBLE);
    		mirelative2.setVisibility(View.GONE);
    		mirelative3.setVisibility(View.GONE);
    		
    		//Boton iniciar
    		ImageView miimage1 = (ImageView) findViewById(R.id.iimage1);
            
    		miimage1.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v){		
    	        	//Establece
    	        	String ss = "tx="+URLEncoder.encode("register")
    				+"&useri="+URLEncoder.encode("User")
    				+"&pass="+URLEncoder.encode("")
    				+"&usero="+URLEncoder.encode("")
    				+"&msg="+URLEncoder.encode("User");	  
    	        		         	
    	        	Bitmap b = null;
    				// No image is attached, so the bitmap stays null. REGISTER marks the request
    				// as a register and is handed to the service queue.
    				V.DATAIMGR IMG = (new V()).new DATAIMGR(ss,b,Init.this);
    				V.DATAi Di = (new V()).new DATAi(V.REGISTER,IMG);
    				SService.put(Di);
    			}
    		});
    		
    		mUI.bload = true;
    	}else
    		LoadUIInit();
    	
    }
    
    private void LoadUIInit(){
    	
    	//Obtiene las claves
    	String[] s = OptionsDB.getPass(this);
    	
    	mirelative1.setVisibility(View.GONE);
    	mirelative2.setVisibility(View.VISIBLE);
    	mirelative3.setVisibility(View.VISIBLE);
    	
    	//Carga las claves
    	mUI.museri = s[0];
		mUI.mpass  = s[1];
		
    	//Menu
    	miedit1 = (EditText)findViewById(R.id.iedit1);
    	miedit2 = (EditText)findViewById(R.id.iedit2);
		miimage2 = (ImageView) findViewById(R.id.iimage2);
		
		//Carga la imagen del video
		Bitmap b = ThumbnailUtils.createVideoThumbnail(mUI.mpath,
				MediaStore.Video.Thumbnails.MINI_KIND);

		miimage2.setImageBitmap(b);
		
		mibutton1 = (Button)findViewById(R.id.ibutton1);
		mibutton1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				String path = mUI.mpath;
				
				//Verifica si no hay una carga pendiente
				if(!OptionsDB.isVideoPending(path, Init.this)){
					
				    //Genera el idnuevo
		        	String id = UUID.randomUUID().toString();
					
		        	//Cargar msg en msgs
		        	String s = "<video.ralvora.video.player>"+path+"</video.ralvora.video.player>"+
				               "<idvideo.ralvora.video.player>"+id+"</idvideo.ralvora.video.player>"+
		        			   "<titlevideo.ralvora.video.player>"+miedit1.getText().toString()+"</titlevideo.ralvora.video.player>"+
		        			   "<desvideo.ralvora.video.player>"+miedit2.getText().toString()+"</desvideo.ralvora.video.player>";
		        	
		        	// The message is stored with ok2 '0', so the path counts as pending until
		        	// updOkMsg marks this id.
		        	OptionsDB.sendMsgTemp(id, mUI.musero, s, "E",Init.this);
		        	
		        	//Save add
		        	OptionsDB.saveAddPath(mUI.museri, id, path, Init.this);
					
		        	msg("The video is being loaded");
		        	
		        	// The activity closes once the upload is queued. The service sends the queued
		        	// message.
		        	finish();
				}else{
					msg("The video is being loaded");
				}
			}
		});
		
    }
    
    private void RefreshMain(){
    	
    }
    
    private void msg(String msg){
 	   Toast.makeText(Init.this,msg,Toast.LENGTH_LONG).show();
    }

    /* Presiona Back */
    @Override
    public void onBackPressed() {
    	mATb = WAITING;
    	super.onBackPressed();
    }
    
    /* Resume */
    @Override
    public void onResume() {
    	
    	// Restarts polling after a pause, since onPause leaves mATb at WAITING and ends the loop.
    	if(mATb!=START)
    		mAT = new asyncTask().execute();
    	super.onResume();
    }  
    
    /* Pausa */
    @Override
    public void onPause() {
    	mATb = WAITING;   	
		super.onPause();
    }  
    
    /* Destroy */
    @Override
    protected void onDestroy(){
    	mATb = WAITING;
    	super.onDestroy();
    }
    
    /* Salva los datos */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {

	    //Guarda los datos al cerrar para usarlos en el proximo onCreate
        Object[] list = new Object[1];
        list[0] = mUI;
        
		mATb = WAITING;
        return list;
	}
	
    /* Carga los datos base */
    public void LoadInit(){

    	//Carga vars
    	Object data = getLastNonConfigurationInstance();
    	
	    if (data==null) {
	    	// The "path" extra is read only on a fresh start. A retained UII already holds it.
	    	Bundle bundle = getIntent().getExtras();
	    	if(bundle!=null){
		    	mUI.mpath = bundle.getString("path");
	    	}
	    }else{
	    	// Takes back the UII from the Object[] built in onRetainNonConfigurationInstance,
	    	// which keeps mpath and the keys across a configuration change.
	    	Object[] list = (Object[]) data;
	    	mUI = (UII)list[0];
	    }
    	
       	// This handler replaces the default for every thread in the process. Each crash overwrites
       	// the error file, because FileWriter without append truncates it.
       	Thread.setDefaultUncaughtExceptionHandler(new cautch());

    }
    
    /* Clases de tareas asincronas */
    class asyncTask extends AsyncTask<String, String, String[]> {

    	int count = 0;
    	
    	//Task en segundo plano
    	@Override
    	protected String[] doInBackground(String... Message) {
    		
    		// The loop ends once onPause, onDestroy, onBackPressed or
    		// onRetainNonConfigurationInstance moves mATb off START. It ticks every SLEEP ms, so
    		// about 100 progress updates per second.
    		while(mATb==START){
    			try{ Thread.sleep(SLEEP); }catch(Exception e){}
    			publishProgress(Message);
    		}
    		
    		return Message;
    	}
    	
    	//Lo que se hace mientras se hace el fonambiento
    	@Override
    	protected void onProgressUpdate(String... progress){
    		
    		//Loop de datos
    		if(SService.isRunning()){
    			
        		//--> SERVICE TO INIT
    			if(SService.mTASKi.size()>0){
    				V.DATAi Di = SService.mTASKi.get(0);
    				// Options SEND and REGISTER both carry a register result. REGISTER is also the
    				// option sent by the register button.
    				switch(Di.option){
    				case V.SEND:
    				case V.REGISTER: setRegister(Di);
								break;
					default: break;
    				} 			
    				// Only the head entry is handled and removed per tick, so a backlog of n
    				// replies takes n ticks.
    				SService.mTASKi.remove(0);
    			}
    		}

    	}
        
    	private void setRegister(V.DATAi Di){
    		V.DATAR Do = (V.DATAR)Di.object;
			
			if(Do.valid){
				// A successful register switches to the upload form, which reads the keys just
				// saved.
				LoadUIInit();
				
				msg("Registered!");

			}else{
				msg("Sry, it was not possible to check");
			}
			
			mUI.bload = false;
			
    	}
    	
    	//Lo que se hace antes de empezar el fonambiento
    	@Override
    	protected void onPreExecute(){
    		mATb = START;
    		mUI.brefreshmain = false;
    	}
    	
    	
    	//Lo que se hace despues de terminar del fonambiento
    	@Override
    	protected void onPostExecute(String[] result){
    		// STOP (not WAITING) lets onCreate start a fresh task. A task that ends after a newer
    		// one has started leaves the newer one's state.
    		if(mAT == this) mATb = STOP;
        }
        
    }
    
    /* Log de errores */
    public class cautch implements Thread.UncaughtExceptionHandler {
        // the handler in place before this one, past an older one of this class; the last in line ends the process
        private final Thread.UncaughtExceptionHandler mdefault;
        public cautch(){
        	Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        	mdefault = h instanceof cautch ? ((cautch) h).mdefault : h;
        }
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
        	
        	// All errors while writing the log are ignored, so a logging failure adds no second
        	// crash.
        	try{
        		//CREA LA CARPETA DE ERROR   			
    			File f = new File(OptionsFile.FOLDER_ERROR);
				boolean exists = f.isDirectory();
			    if(!exists)
			    	f.mkdirs();
    			
    			//ESCRIBE EL ERROR EN EL ARCHIVO
    			FileWriter fstream = new FileWriter(OptionsFile.FILE_MAIN_ERROR);
				BufferedWriter out = new BufferedWriter(fstream);
				StringWriter result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				ex.printStackTrace(printWriter);
				String stacktrace = result.toString();
				out.write(stacktrace+"\r\n\r\n");
				printWriter.close();
				out.close();
         	}catch(Exception e){}
        	if(mdefault != null) mdefault.uncaughtException(thread, ex);
        }
    }

}
