/*
 * Runs the main screen: a two-page pager with a tab strip, one page listing videos on the device
 * and one listing videos fetched from a server, plus an ad banner. Work is requested by passing
 * V.DATAi entries (an option code plus a payload) to SService.put, and results are read back from
 * SService.mTASKi by the inner polling task, whose onProgressUpdate runs on the UI thread and
 * sends each entry to a handler chosen by its option code. Shared state lives in mUI, which is
 * carried to the next instance across configuration changes and restored in LoadInit before any
 * view is built. The device list is drawn sixteen rows at a time, the next block added after
 * scrolling stops.
 */
package ralvora.video.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ralvora.video.player.OptionsFile.FileValid;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity{
	/**
	 * States of mATb: START is set in onPreExecute and keeps doInBackground looping; WAITING is
	 * set whenever the screen is left, letting the loop end at its next check unless START has
	 * been set again by then; STOP is the starting value and is set when the latest task finishes.
	 */
	private static final int STOP = 0;
	private static final int START = 1;
	private static final int WAITING = 2;
	/**
	 * Milliseconds slept between polling ticks; each tick handles at most one queued result.
	 */
	private static final int SLEEP = 5;

	private MainPagerAdapter pagerAdapter;

	/**
	 * Most recently started polling task; onPostExecute compares against it so an older task
	 * finishing late does not reset mATb.
	 */
	private AsyncTask<String, String, String[]> mAT;
	private int mATb = STOP;
	
	/**
	 * Replaced in LoadInit by the copy retained from before a configuration change, so the
	 * selected tab carries over.
	 */
	private UI mUI = new UI(1, UI.VIDEOS);

	private ViewPager mppager1;
	/**
	 * Loading indicator: shown when a request is queued, animated by onProgressUpdate, hidden by
	 * setVideos1 and setVideosList.
	 */
	private ImageView mmimage2;
	private ImageView mmimage4;
	/**
	 * Tab strip; child x is the tab for page x because LoadUIPagerTabs adds them in order, which
	 * LoadUIPagerTabChange relies on through getChildAt.
	 */
	private LinearLayout mmlinear1;

	/**
	 * LoadInit must run before LoadUI because the builders read mUI, which LoadInit may replace
	 * with the retained copy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		Intent in = new Intent(this, SService.class);
		if(!SService.isRunning()){
			startService(in);
		}

		LoadInit();
		LoadUI(savedInstanceState != null);

		AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
	}

	/**
	 * Builds the pager and tabs, then queues the first device-video query ordered by date; bload
	 * keeps the indicator animating until setVideos1 draws the first block. SService.bApp stays
	 * true until onBackPressed clears it.
	 */
	private void LoadUI(boolean bundle){
		mppager1 = (ViewPager) findViewById(R.id.mpager1);
		// The adapter must exist before LoadUIPager, whose page builders add their views to it.
		pagerAdapter = new MainPagerAdapter();
		mmlinear1 = (LinearLayout) findViewById(R.id.mlinear1);
		mmimage2 = (ImageView) findViewById(R.id.mimage2);

		LoadUIPager(bundle);

		mUI.bload = true;
		// setVideos reads the V.VIDEOS entry that later comes off SService.mTASKi as a
		// V.DATAVIDEOS.
		V.DATAVIDEOS VIDEOS = (new V()).new DATAVIDEOS(this, UIDATAV.ORDER_DATE);
		V.DATAi Di = (new V()).new DATAi(V.VIDEOS, VIDEOS);
		SService.put(Di);
		mmimage2.setVisibility(View.VISIBLE);

		mmimage4 = (ImageView) findViewById(R.id.mimage4);
		mmimage4.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view){
				LoadUIOptionsOrderBy();
			}
		});

		SService.bApp = true;
	}
	/**
	 * Builders call DataList.get(i) right after DataList.add, and pages, tabs and DataList entries
	 * are matched by position, so the Videos-then-Social order must agree with the values of
	 * UI.VIDEOS and UI.SOCIAL.
	 */
	private void LoadUIPager(boolean bundle){
		LoadUIPagerVideos(UI.VIDEOS);
		LoadUIPagerSocial(UI.SOCIAL);

		// Must equal the number of pages just added, since LoadUIPagerTabs reads one DataList
		// entry per tab.
		mUI.itabs = 2;
		LoadUIPagerTabs();

		mppager1.setAdapter(pagerAdapter);
		mppager1.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
			}
			@Override
			public void onPageSelected(int position){
				LoadUIPagerTabChange(position);
				switch (position){
				case UI.VIDEOS:
					LoadUIVideos();
					break;
				case UI.SOCIAL:
					LoadUISocial();
					break;
				}
			}
			@Override
			public void onPageScrollStateChanged(int state){
			}
		});

		// mUI.index may come from the retained state, so the pager reopens on the tab showing
		// before a re-creation.
		mppager1.setCurrentItem(mUI.index);
	}
	private void LoadUIPagerVideos(int i){
		mUI.DataList.add(new UIDATA("Videos"));

		View v = ((LayoutInflater) 
			getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.tab1, null);

		SVTASKG SV = (SVTASKG) v.findViewById(R.id.tab1scroll1);
		// A stop sets b so the next polling tick appends the next block of rows, and bload starts
		// the loading animation.
		SV.setOnScrollStoppedListener(new SVTASKG.OnScrollStoppedListener(){
			@Override
			public void onScrollStopped(){
				// Before the first V.VIDEOS result there is no list to extend, so a stop is
				// ignored.
				if(mUI.DataList.get(UI.VIDEOS).DATA != null){
					((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).b = true;
					mUI.bload = true;
				}
			}
		});
		mUI.DataList.get(i).view = (LinearLayout) v.findViewById(R.id.tab1linear2);

		pagerAdapter.addView(v);
	}
	private void LoadUIPagerSocial(int i){
		mUI.DataList.add(new UIDATA("+Social"));

		View v = ((LayoutInflater) 
			getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.tab2, null);

		mUI.DataList.get(i).view = (LinearLayout) v.findViewById(R.id.tab2linear2);
		// the new view is empty, so a list kept from before a rotation is asked for again
		mUI.DataList.get(i).DATA = null;

		pagerAdapter.addView(v);
	}
	/**
	 * A tab click calls LoadUIPagerTabChange and then moves the pager; if the page changes,
	 * onPageSelected repeats the change with the same index, leaving the same result, and it is
	 * onPageSelected that builds the social page.
	 */
	private void LoadUIPagerTabs(){
		for(int x = 0; x < mUI.itabs; x++){
			// Copied into a final local so each click listener keeps its own tab number.
			final int tabIndex = x;

			View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tab, null);
			v.setId(x);

			TextView t = (TextView) v.findViewById(R.id.tabtext1);
			t.setText(mUI.DataList.get(x).name);

			RelativeLayout r = (RelativeLayout) v.findViewById(R.id.tabrelative1);
			r.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view){
					LoadUIPagerTabChange(tabIndex);
					mppager1.setCurrentItem(mUI.index);
				}
			});
			
			LinearLayout l = (LinearLayout) v.findViewById(R.id.tablayout1);
			if(mUI.index == x){
				l.setVisibility(View.VISIBLE);
				t.setTextColor(Color.WHITE);
			}else{
				l.setVisibility(View.INVISIBLE);
				// Same unselected text color as in LoadUIPagerTabChange; the two must stay equal.
				t.setTextColor(-9131265);
			}

			mmlinear1.addView(v);
		}
	}
	/**
	 * The old tab is reset before mUI.index is overwritten; doing it after would lose which tab to
	 * reset. Example: index 0 and i = 1 gives tab 0 the unselected color and a hidden bar, then
	 * tab 1 white text and a visible bar. i must be a valid child index, or getChildAt returns
	 * null.
	 */
	private void LoadUIPagerTabChange(int i){
		View v2 = mmlinear1.getChildAt(mUI.index);
		TextView t = (TextView) v2.findViewById(R.id.tabtext1);
		t.setTextColor(-9131265);
		LinearLayout l = (LinearLayout) v2.findViewById(R.id.tablayout1);
		l.setVisibility(View.INVISIBLE);

		mUI.index = i;

		v2 = mmlinear1.getChildAt(mUI.index);
		t = (TextView) v2.findViewById(R.id.tabtext1);
		t.setTextColor(Color.WHITE);
		l = (LinearLayout) v2.findViewById(R.id.tablayout1);
		l.setVisibility(View.VISIBLE);
	}

	private void LoadUIVideos(){
	}
	/**
	 * When the stored user name is empty, the page shows a prompt whose tap queues a registration;
	 * setRegister handles the answer and on success calls LoadUISocialInit.
	 */
	private void LoadUISocial(){
		if(OptionsDB.getPass(this)[0].equals("")){
			// Cleared first so repeated visits do not stack prompts.
			mUI.DataList.get(UI.SOCIAL).view.removeAllViews();

			View vi = ((LayoutInflater)this.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.initi, null);
			vi.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view){
					// Server requests use this form-encoded layout of five fields: tx names the
					// action, then useri, pass, usero and msg.
					String ss =
						"tx=" + URLEncoder.encode("register") + "&" +
						"useri=" + URLEncoder.encode("User") + "&" +
						"pass=" + URLEncoder.encode("") + "&" +
						"usero=" + URLEncoder.encode("") + "&" +
						"msg=" + URLEncoder.encode("User");
					Bitmap b = null;
					V.DATAIMGR IMG = (new V()).new DATAIMGR(ss, b, MainActivity.this);
					V.DATAi Di = (new V()).new DATAi(V.REGISTER, IMG);
					SService.put(Di);

					mUI.bload = true;
				}
			});
			mUI.DataList.get(UI.SOCIAL).view.addView(vi);
		}else{
			LoadUISocialInit();
		}
	}
	/**
	 * Fetches the server list only while none is held, so returning to the tab does not refetch;
	 * setVideosList stores the result in DATA. Name and password are kept in mUI because
	 * startPlayerWeb and setVideosList reuse them.
	 */
	private void LoadUISocialInit(){
		if(mUI.DataList.get(UI.SOCIAL).DATA == null){
			mUI.DataList.get(UI.SOCIAL).view.removeAllViews();

			String[] s = OptionsDB.getPass(MainActivity.this);
			mUI.museri = s[0]; mUI.mpass = s[1];

			String ss =
				"tx=" + URLEncoder.encode("videoslist") + "&" +
				"useri=" + URLEncoder.encode(mUI.museri) + "&" +
				"pass=" + URLEncoder.encode(mUI.mpass) + "&" +
				"usero=" + URLEncoder.encode(mUI.musero) + "&" +
				"msg=" + URLEncoder.encode("msg");
			V.DATAi Di = (new V()).new DATAi(V.VIDEOSLIST, ss);
			SService.put(Di);

			mmimage2.setVisibility(View.VISIBLE);
			mUI.bload = true;
		}
	}

	private void LoadUIOptions(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Order by")
			.setItems(new String[]{"New Video", "Order by", "Search", "Grid", "Private"}, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int pos){
					switch(pos){
					case 1:
						LoadUIOptionsOrderBy();
						break;
					}
			    }
			})
			;
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * The chosen list position itself becomes the order code given to DATAVIDEOS, so item order
	 * here must match the codes DATAVIDEOS takes; the result replaces the current list in
	 * setVideos.
	 */
	private void LoadUIOptionsOrderBy(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Order by")
			.setItems(new String[]{"Date", "Folder", "Duration"}, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int pos){
					mUI.bload = true;
					V.DATAVIDEOS VIDEOS = (new V()).new DATAVIDEOS(MainActivity.this, pos);
					V.DATAi Di = (new V()).new DATAi(V.VIDEOS, VIDEOS);
					SService.put(Di);
					mmimage2.setVisibility(View.VISIBLE);
			    }
			})
			;
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void msg(String msg){
		Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each launcher sets WAITING so the polling loop can end while another activity is on top;
	 * onResume starts a new task on return.
	 */
	private void startInit(String path){
		mATb = WAITING;
		Intent intent = new Intent(this, Init.class);
		intent.putExtra("path", path);
		startActivity(intent);
	}
	/**
	 * Only the start position travels in the intent; the list is stored through
	 * OptionsDB.saveVideosTemp first.
	 */
	private void startPlayer(List<VideoDATA> List, int pos){
		mATb = WAITING;
		OptionsDB.saveVideosTemp(List, this);
		Intent intent = new Intent(this, Player.class);
		intent.putExtra("pos", pos);
		startActivity(intent);
	}
	private void startPlayerWeb(String id){
		String ss =
			"tx=" + URLEncoder.encode("video") + "&" +
			"useri=" + URLEncoder.encode(mUI.museri) + "&" +
			"pass=" + URLEncoder.encode(mUI.mpass) + "&" +
			"usero=" + URLEncoder.encode("") + "&" +
			"msg=" + URLEncoder.encode(id);
		// The encrypted request is URL-encoded because it is sent as the value of the d query
		// parameter.
		String url = Encryption.encripta(ss);
		url = URLEncoder.encode(url);
		url = "http://player.example/Ejemplo1/TestVideos1?d=" + url;

		mATb = WAITING;
		Intent intent = new Intent(this, PlayerWeb.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	@Override
	public void onBackPressed(){
		mATb = WAITING;
		SService.bApp = false;
		super.onBackPressed();
	}
	/**
	 * On first launch LoadInit has already started a task and set START, so none is added here;
	 * after onPause left WAITING, a new task starts and its onPreExecute sets START.
	 */
	@Override
	public void onResume(){
		if(mATb != START){
			mAT = new asyncTask().execute();
		}
		super.onResume();
	}
	@Override
	public void onPause(){
		mATb = WAITING;
		super.onPause();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	/**
	 * Hands mUI to the next instance inside an Object[]; LoadInit reads back element 0. WAITING
	 * lets this instance's loop end, since the new instance starts its own.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		final Object[] list = new Object[]{mUI};
		mATb = WAITING;
		return list;
	}

	/**
	 * In a new instance mATb is STOP, so polling starts here. The crash handler is installed on
	 * every call; its constructor skips an earlier handler of the same class, so re-creations
	 * build no chain.
	 */
	public void LoadInit(){
		Object data = getLastCustomNonConfigurationInstance();
		if(data != null){
			mUI = (UI) ((Object[]) data)[0];
		}
		if(mATb == STOP){
			mAT = new asyncTask().execute();
		}

		Thread.setDefaultUncaughtExceptionHandler(new cautch());
	}

	// Polls the service's result queue on the UI thread and animates the loading indicator
	class asyncTask extends AsyncTask<String, String, String[]> {
		/**
		 * count2 is the next loading frame, 0 to 7; count3 counts ticks since the frame last
		 * changed.
		 */
		int count, count2, count3;
		asyncTask(){
			count = 0; count2 = 0; count3 = 0;
		}

		/**
		 * Loops while mATb is START, sleeping SLEEP ms and publishing a tick to the UI thread,
		 * where onProgressUpdate does the work; an exception from the sleep is ignored.
		 */
		@Override
		protected String[] doInBackground(String... args){
			while(mATb == START){
				try{
					Thread.sleep(SLEEP);
				}catch(Exception e){}
				publishProgress(args);
			}
			return args;
		}

		/**
		 * The head of SService.mTASKi is dispatched by option code and removed after the handler
		 * returns; options with no case are removed unhandled.
		 */
		@Override
		protected void onProgressUpdate(String... args){
			if(SService.isRunning() && SService.mTASKi.size() > 0){
				V.DATAi Di = SService.mTASKi.get(0);
				switch(Di.option){
				case V.INIT:
					setInit(Di);
					break;
				case V.VIDEOS:
					setVideos(Di);
					break;
				case V.IMAGE:
					setImage(Di);
					break;
				case V.PLAYLISTS:
					setPlayLists(Di);
					break;
				case V.REGISTER:
					setRegister(Di);
					break;
				case V.VIDEOSLIST:
					setVideosList(Di);
					break;
				case V.VIDEOIMAGE:
					setVideoImage(Di);
					break;
				}
				SService.mTASKi.remove(0);
			}

			// A frame change needs count3 to reach 25 first, so it comes on every 26th tick while
			// loading, about every 130 ms or more; after count2 7 shows the eighth image, count2
			// wraps to 0.
			if(mUI.bload || SService.mTASKo.size() > 0){
				if(count3++ >= 25){
					switch(count2){
					case 0:
						mmimage2.setImageResource(R.drawable.iloading01); break;
					case 1:
						mmimage2.setImageResource(R.drawable.iloading02); break;
					case 2:
						mmimage2.setImageResource(R.drawable.iloading03); break;
					case 3:
						mmimage2.setImageResource(R.drawable.iloading04); break;
					case 4:
						mmimage2.setImageResource(R.drawable.iloading05); break;
					case 5:
						mmimage2.setImageResource(R.drawable.iloading06); break;
					case 6:
						mmimage2.setImageResource(R.drawable.iloading07); break;
					case 7:
						mmimage2.setImageResource(R.drawable.iloading08); break;
					}
					count2 = count2 >= 7 ? 0 : count2 + 1;
					count3 = 0;
				}
			}

			// Runs after the dispatch above, so a list that arrived in this tick is drawn in the
			// same tick.
			if(mUI.DataList.get(UI.VIDEOS).DATA != null && ((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).b){
				setVideos1();
			}
		}

		//Option 0
		private void setInit(V.DATAi Di){
			
		}

		//Option 1
		private void setVideos(V.DATAi Di){
			// Rows are cleared, c (next row to draw) restarts at 0 and b is set so the first block
			// is drawn in this same tick.
			V.DATAVIDEOS VIDEOS = (V.DATAVIDEOS) Di.object;
			mUI.DataList.get(UI.VIDEOS).view.removeAllViews();

			UIDATAV DATA = new UIDATAV();
			DATA.Listi = VIDEOS.Listi;
			DATA.c = 0; DATA.s = ""; DATA.b = true;
			DATA.order = VIDEOS.order;

			mUI.DataList.get(UI.VIDEOS).DATA = DATA;			
		}
		/**
		 * Appends rows c up to c + 16, capped at the list size. Example with 40 videos and c = 16:
		 * x2 is 32, the trailing row is removed, rows 16 to 31 are added, c becomes 32, and since
		 * 32 < 40 a new trailing row follows. With c = 32, rows 32 to 39 are drawn and no trailing
		 * row follows.
		 */
		private void setVideos1(){
			final List<VideoDATA> Listi =
				((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi;
			String title =
				((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).s;
			final int size =
				((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi.size();
			int cview = mUI.DataList.get(UI.VIDEOS).view.getChildCount();
			final int x1 = ((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).c;
			int x2 = x1 + 16;
			x2 = x2 > size ? size : x2;

			// A trailing row exists only after a block that stopped short of the end: not on the
			// first block and not once every row is drawn.
			if(x1 > 0 && x1 < size){
				mUI.DataList.get(UI.VIDEOS).view.removeViewAt(cview - 1);
			}
			for(int i = x1; i < x2; i++){

				LayoutInflater lii = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				final View vi = lii.inflate(R.layout.tab1i, null);

				ImageView img1 = (ImageView) vi.findViewById(R.id.tab1iimage1);			
				// setImage matches the returned V.IMAGE answer to this thumbnail view by id.
				mUI.mImgList.add(new ImgLIST(Listi.get(i).DATA, img1));
				final V.DATAIMG IMG1 = new V().new DATAIMG(Listi.get(i).DATA, Listi.get(i)._ID);
				SService.put(new V().new DATAi(V.IMAGE, IMG1));
				img1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view){
						// The position is taken at click time from the row's index in the
						// container, not from i, so it stays right after rows above are deleted;
						// list entries and rows are removed together.
						startPlayer(((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi, mUI.DataList.get(UI.VIDEOS).view.indexOfChild(vi));
					}
				});

				TextView t1 = (TextView) vi.findViewById(R.id.tab1itext1);
				t1.setText(Listi.get(i).DISPLAY_NAME);
				TextView t2 = (TextView) vi.findViewById(R.id.tab1itext2);
				t2.setText(new StringBuilder(
					String.valueOf(OptionsFile.getDuration(Listi.get(i).DURATION)))
					.append(" , ").append(OptionsFile.getSizeFile(Listi.get(i).SIZE))
					.toString());
				TextView t3 = (TextView) vi.findViewById(R.id.tab1itext3);
				// s carries the last title across blocks, so titles A, A, B give headings on the
				// first and third rows even when a block boundary falls between them.
				if(!title.equals(Listi.get(i).Title)){
					title = Listi.get(i).Title;
					t3.setVisibility(View.VISIBLE);
					t3.setText(title);					
				}
				ImageView img3 = (ImageView) vi.findViewById(R.id.tab1iimage3);
				// Records the row's current index as select; every menu action reads the video
				// from Listi at that index.
				img3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view){
						((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).select = mUI.DataList.get(UI.VIDEOS).view.indexOfChild(vi);
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle("Options")
							.setItems(new String[]{"Play", "+Social", "Rename", "Delete"},
							new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int pos){
									switch(pos){
									case 0:
										setVideos1Play(vi);
										break;
									case 1:
										setVideos1Social(vi);
										break;
									case 2:
										setVideos1Rename(vi);
										break;
									case 3:
										setVideos1Delete(vi);
										break;
									}
							    }
							});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
				});
			
				mUI.DataList.get(UI.VIDEOS).view.addView(vi);
			}

			// The block is drawn, so the indicator is hidden and b cleared; nothing more is drawn
			// until the next scroll stop.
			mmimage2.setVisibility(View.INVISIBLE);
			mUI.bload = false;

			((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).s = title;
			((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).c = x2;
			((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).b = false;

			if(x2 < size){
				LayoutInflater lii = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View vi = lii.inflate(R.layout.tab1ia, null);
				mUI.DataList.get(UI.VIDEOS).view.addView(vi);
			}
		}
		private void setVideos1Rename(final View vi){
			TextView t1 = (TextView) vi.findViewById(R.id.tab1itext1);
			final String sname = t1.getText().toString();

			View v = ((LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.tab1ib, null);

			final EditText e = (EditText) v.findViewById(R.id.tab1ibedit1);
			e.setText(sname);

			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("Rename")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
						String s = e.getText().toString();
						final int select =
							((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).select;
						String sf1 =
							((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi.get(select).DATA;
						String sid =
							((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi.get(select)._ID;
						// On success the list keeps the new path from FV.s, so later actions use
						// the renamed file; the message is shown either way.
						FileValid FV = OptionsFile.fileRename(sf1, s, sid, MainActivity.this);
						if(FV.b){
							TextView t = (TextView) vi.findViewById(R.id.tab1itext1);
							t.setText(s);
							((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi.get(select).DATA = FV.s;
						}
						msg(FV.msg);
					}
				})
				.setView(v)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
					}
				});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		private void setVideos1Private(final View vi){
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("Private?")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
						final int select = ((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).select;
						String sf1 = ((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi.get(select).DATA;
						FileValid FV = OptionsFile.filePrivate(sf1);
						if(FV.b){
							mUI.DataList.get(UI.VIDEOS).view.removeView(vi);
							((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi.remove(select);
							((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).c--;
						}
						msg(FV.msg);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
					}
				});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();			
		}
		private void setVideos1Social(final View vi){
			final int select = ((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).select;
			String path = ((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi.get(select).DATA;
			startInit(path);
		}
		private void setVideos1Delete(final View vi){
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("Delete?")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
						final int select = ((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).select;
						String sf1 = ((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi.get(select).DATA;
						FileValid FV = OptionsFile.fileDelete(sf1);
						// Row and list entry are removed together and c drops by one. Example:
						// with c = 16, deleting a drawn row moves old item 16 to index 15, where c
						// now points.
						if(FV.b){
							mUI.DataList.get(UI.VIDEOS).view.removeView(vi);
							((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi.remove(select);
							((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).c--;
						}
						msg(FV.msg);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
					}
				});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();			
		}
		/**
		 * Plays just the selected video as a one-item list at position 0, unlike a thumbnail tap,
		 * which passes the whole list.
		 */
		private void setVideos1Play(View vi){
			final int select = ((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).select;
			List<VideoDATA> Listi = new ArrayList<VideoDATA>();
			Listi.add(((UIDATAV) mUI.DataList.get(UI.VIDEOS).DATA).Listi.get(select));
			startPlayer(Listi, 0);
		}

		//Option 2
		private void setImage(V.DATAi Di){
			// Every entry with a matching id gets the bitmap, so a path bound to several views
			// updates all of them.
			V.DATAIMG IMG = (V.DATAIMG) Di.object;
			for(int x = 0; x < mUI.mImgList.size(); x++){
				if(mUI.mImgList.get(x).id.equals(IMG.id)){
					mUI.mImgList.get(x).img.setImageBitmap(IMG.b);
				}
			}
		}
		
		//Option 3
		private void setPlayLists(V.DATAi Di){
			V.DATAVIDEOS object = (V.DATAVIDEOS) Di.object;
		}
		
		//Option 14
		private void setRegister(V.DATAi Di){
			// On success LoadUISocialInit reads credentials from OptionsDB and requests the list;
			// on failure only a message is shown and the prompt stays.
			V.DATAR Do = (V.DATAR) Di.object;
			if(Do.valid){
				LoadUISocialInit();
				msg("Registered!");
			}else{
				msg("Sry, the user is already registered");
			}
			mUI.bload = false;
		}
		
		//Option 111
		private void setVideosList(V.DATAi Di){		
			// Element [0] of each entry keys the thumbnail request and is passed to
			// startPlayerWeb; [1] yields title and description through OptionsImage. Storing the
			// result in DATA stops LoadUISocialInit from asking again.
			V.DATAV Do = (V.DATAV) Di.object;
			for(int i = 0; i < Do.videosList.size(); i++){
				View vi = ((LayoutInflater)MainActivity.this.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.tab1i, null);

				ImageView img1 = (ImageView) vi.findViewById(R.id.tab1iimage1);
				mUI.mImgList.add(new ImgLIST(Do.videosList.get(i)[0], img1));

				String ss =
					"tx=" + URLEncoder.encode("videoimage") + "&" +
					"useri=" + URLEncoder.encode(mUI.museri) + "&" +
					"pass=" + URLEncoder.encode(mUI.mpass) + "&" +
					"usero=" + URLEncoder.encode("") + "&" +
					"msg=" + URLEncoder.encode(Do.videosList.get(i)[0]);

				V.DATAIMG2 IMG = (new V()).new DATAIMG2(ss, Do.videosList.get(i)[0]);
				V.DATAi Di2 = (new V()).new DATAi(V.VIDEOIMAGE, IMG);
				SService.put(Di2);

				final String sid1 = Do.videosList.get(i)[0];
				img1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View view){
							startPlayerWeb(sid1);
						}
					});

				TextView t1 = (TextView) vi.findViewById(R.id.tab1itext1);
				t1.setText(OptionsImage.getTitlePathVideo(Do.videosList.get(i)[1]));
				TextView t2 = (TextView) vi.findViewById(R.id.tab1itext2);
				t2.setText(OptionsImage.getDesPathVideo(Do.videosList.get(i)[1]));

				ImageView img3 = (ImageView) vi.findViewById(R.id.tab1iimage3);
				img3.setVisibility(View.INVISIBLE);

				mUI.DataList.get(UI.SOCIAL).view.addView(vi);
			}

			mmimage2.setVisibility(View.INVISIBLE);
			mUI.bload = false;

			mUI.DataList.get(UI.SOCIAL).DATA = Do;
		}
		//Option 112
		private void setVideoImage(V.DATAi Di){
			V.DATAIMG2 Do = (V.DATAIMG2) Di.object;
			for(int x = 0; x < mUI.mImgList.size(); x++){
				if(mUI.mImgList.get(x).id.equals(Do.id)){
					mUI.mImgList.get(x).img.setImageBitmap(Do.b);
				}
			}
		}

		/**
		 * Runs on the UI thread inside execute(), so START is set before the background loop first
		 * checks it.
		 */
		@Override
		protected void onPreExecute(){
			mATb = START;
		}
		@Override
		protected void onPostExecute(String[] args){
			// A task that ends after a newer one has started leaves the newer one's state.
			if(mAT == this){
				mATb = STOP;
			}
		}
	}
	public class cautch implements Thread.UncaughtExceptionHandler{
		// the handler in place before this one, past an older one of this class; the last in line ends the process
		private final Thread.UncaughtExceptionHandler mdefault;
		/**
		 * Example: the first install sees the platform handler H and keeps it; after a re-creation
		 * the default is the first cautch, so the new one keeps that one's H instead of wrapping
		 * it.
		 */
		public cautch(){
			Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
			mdefault = h instanceof cautch ? ((cautch) h).mdefault : h;
		}
		public void uncaughtException(Thread thread,Throwable ex){
			try{
				// The folder is made first since FileWriter does not create missing parent
				// folders.
				File f = new File(OptionsFile.FOLDER_ERROR);
				if(!f.isDirectory()){
					f.mkdirs();
				}
				// FileWriter without append replaces the file, so only the latest crash is kept.
				FileWriter fstream = new FileWriter(OptionsFile.FILE_MAIN_ERROR);
				BufferedWriter out = new BufferedWriter(fstream);

				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				ex.printStackTrace(printWriter);
				String stacktrace = result.toString();

				out.write(stacktrace + "\r\n\r\n");

				printWriter.close();
				out.close();
			}catch(Exception e){}
			// Write failures are swallowed above so the saved handler is still called.
			if(mdefault != null) mdefault.uncaughtException(thread, ex);
		}
	}
}
