/*
 * Full-screen pager for the images passed in the "intent_images" extra, starting at
 * "intent_position". The status bar is hidden and the navigation bar is transparent. The dot
 * indicator shows only for two or more images and sits above the navigation bar.
 */
package com.tortelix.mcloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.PhotoPagerAdapter;
import com.tortelix.mcloud.view.viewpagerindicator.CirclePageIndicator;
import com.tortelix.mcloud.view.viewpagerindicator.HackyViewPager;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

public class GestureImagePagerActivity extends BaseActivity {

    /**
     * Adds to the base bar setup: the status bar is hidden, the navigation bar is transparent, and
     * the status-bar font is light.
     */
    @Override
    protected ImmersionBar createImmersionBar() {
        return super.createImmersionBar()
                .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                .transparentNavigationBar()
                .statusBarDarkFont(false);
    }

	private HackyViewPager viewPager;
	private CirclePageIndicator pageIndicator;
	//图片下载权限 true表示可下载
	private boolean isDownloadAllowed;

	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_image_pager);

		Bundle bundle = getIntent().getExtras();
		String[] images = bundle.getStringArray("intent_images");
		// Downloads stay allowed when the extra is missing; the adapter receives the flag.
		isDownloadAllowed = bundle.getBoolean("intent_isdownload", true);
		int pagerPosition = bundle.getInt("intent_position", 0);

	    viewPager = findViewById(R.id.pager);
		PhotoPagerAdapter photoPagerAdapter = new PhotoPagerAdapter(images, this, isDownloadAllowed);
        viewPager.setAdapter(photoPagerAdapter);
		viewPager.setCurrentItem(pagerPosition);
		
		pageIndicator = findViewById(R.id.indicator);
		// A null array or a single image hides the dots, since there is nothing to page.
		if (images != null && images.length > 1) {
			pageIndicator.setVisibility(View.VISIBLE);
		}else {
			pageIndicator.setVisibility(View.GONE);
		}
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setCurrentItem(pagerPosition);

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pageIndicator.getLayoutParams();
		// The margin is changed in place before the first layout, so the dots clear the
		// transparent navigation bar.
		layoutParams.bottomMargin = ImmersionBar.getNavigationBarHeight(this);
    }
}
