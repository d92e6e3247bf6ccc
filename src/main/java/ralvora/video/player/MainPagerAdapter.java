/*
 * Feeds a ViewPager a fixed set of prebuilt views: instantiateItem attaches the view at a position
 * to the container and returns that view as its key, and destroyItem detaches it.
 */
package ralvora.video.player;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pages handed to addView, one page each, in the order they were added.
 */
public class MainPagerAdapter extends PagerAdapter {
	private List<View> views = new ArrayList<View>();

	public void addView(View v){
		views.add(v);
	}
	@Override
	public int getCount(){
		return views.size();
	}
	@Override
	public boolean isViewFromObject(View view, Object object){
		// This holds only because instantiateItem returns the view itself as the page's key.
		return view == object;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		View v = views.get(position);
		container.addView(v);
		return v;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		container.removeView((View) object);
	}
}
