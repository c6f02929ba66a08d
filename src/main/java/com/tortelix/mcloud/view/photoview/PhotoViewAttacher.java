/*
 * Declares a one-method callback that reports a tap on the view.
 */
package com.tortelix.mcloud.view.photoview;

/**
 * Holds the tap listener type of PhotoView.
 */
public class PhotoViewAttacher {

	public interface OnViewTapListener {
		void onViewTap();
	}

}
