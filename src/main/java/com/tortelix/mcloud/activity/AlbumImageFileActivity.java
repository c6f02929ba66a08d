/*
 * Lists device images from the MediaStore, newest-modified first, and lets the caller pick from
 * them. With "intent_isselectpic" set, tapping a checkbox returns that single path at once.
 * Otherwise the user builds a selection capped at 1 ("intent_issinglepic") or maxCount, shown as a
 * horizontal strip of thumbnails. selectedViews (path to strip thumbnail) and selectedPics (the
 * list returned) change together through the add path and deselect. The same selectedPics object
 * is handed to the adapter. The folder button opens AlbumImageFolderActivity with request 111; its
 * result sets folderName and reloads the grid. Confirm returns the selection as RESULT_OK, and
 * back returns it as RESULT_CANCELED. A media broadcast receiver, alive between onResume and
 * onPause, reloads the list.
 */
package com.tortelix.mcloud.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.PhotoPickerAdapter;
import com.tortelix.mcloud.adapter.base.BaseListAdapter;
import com.tortelix.mcloud.bean.PicInfo;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity to list images in album
 */
@SuppressLint({ "ShowToast", "NewApi" })
public class AlbumImageFileActivity extends BaseActivity {
	private PhotoPickerAdapter adapter;

	// Null until a folder is chosen. While null or empty, loadImagePaths queries every image with
	// no bucket filter.
	private String folderName;

	/** 保存图片路径列表 */
	private ArrayList<String> imagePaths = new ArrayList<String>();

	/** 选中实例化对象的集合 */
	private HashMap<String, ImageView> selectedViews = new HashMap<String, ImageView>();

	/** 选中的图片集合 */
	private ArrayList<PicInfo> selectedPics = new ArrayList<PicInfo>();


	/** 选中图片的容器 */
	private LinearLayout selectedContainer;

	/** 布局_选中图片的滚动视图 */
	private HorizontalScrollView selectedScroll;

	private TextView countView;
	private TextView confirmView;
	private LinearLayout confirmLayout;
	
	private RelativeLayout bottomLayout;
	private GridView gridView;
	private ProgressBar progressBar;

	/** 是否是选择单张图片,false--多张，true--单张 */
	private boolean singlePic = false;

	/** 是否是单选,false--多选，true--单选 */
	private boolean selectPicMode = false;

	/** 最大的选择图片数量 */
	private int maxCount;

	private Bundle extras;

	private BroadcastReceiver mediaReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_image_file);

		extras = getIntent().getExtras();
		// Preselected pictures from the caller replace the field's initial list, with the null
		// case restored just below. maxCount falls back to 10 when the extra is absent.
		selectedPics = extras.getParcelableArrayList("intent_images");
		maxCount = extras.getInt("intentpiccount", 10);

		if (selectedPics == null) {
			selectedPics = new ArrayList<PicInfo>();
		}
		singlePic = extras.getBoolean("intent_issinglepic", false);
		selectPicMode = extras.getBoolean("intent_isselectpic", false);

		// Paths must load before initFileViews builds the adapter over imagePaths. setListeners
		// must come last because it dereferences adapter.
		loadImagePaths();
		initFileViews();
		setListeners();
	}

	/**
	 * 加载图片路径
	 */
	private void loadImagePaths() {
		imagePaths.clear();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null,
					TextUtils.isEmpty(folderName) ? null : MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
					TextUtils.isEmpty(folderName) ? null : new String[]{folderName},
					MediaStore.Images.Media.DATE_MODIFIED + " desc ");

			if (cursor == null) {
				ToastUtils.show(R.string.photo_load_failed);
				return;
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			ToastUtils.show(R.string.photo_load_failed);
			return;
		}
		String path;
		if (cursor.moveToFirst()) {
			do {
				path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

				// Rows whose file is gone or is a directory are skipped, so the grid only holds
				// files that exist.
				if ((new File(path)).exists() && !(new File(path)).isDirectory()) {
					imagePaths.add(path);
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	private void setListeners() {

		tvFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,AlbumImageFolderActivity.class);
				startActivityForResult(intent, 111);
			}
		});

		adapter.setOnChildClickListener(
				R.id.cbIv, new BaseListAdapter.OnChildClickListener() {

					@Override
					public void onChildClick(View parent, View childView,
							Integer position, Object values) {

						final String path = adapter.getData().get(position);
						// Pick-one mode: the path is put into the caller's own extras bundle, so
						// every other extra the caller sent comes back with it.
						if(selectPicMode) {
							Intent intent = new Intent();
							extras.putString("intent_image", path);
							intent.putExtras(extras);
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							// 单张图片
							if (singlePic) {
								//已选中一张,再选其他，提示
								if(selectedPics.size() >= 1) {
									// At the limit, a tap can still remove an already selected
									// image; only a new image triggers the toast. Example:
									// maxCount 3 with 3 chosen; tapping a 4th makes deselect
									// return false and shows "只能选择3张图片", while tapping one of the
									// 3 removes it.
									if (!deselect(path)) {
										ToastUtils.show("只能选择1张图片");
									}
									return ;
								}
								
							} else{
								if (selectedPics.size() >= maxCount) {
									if (!deselect(path)) {
										ToastUtils.show("只能选择" + maxCount + "张图片");
									}
									return ;
								}
							}
							
							// The clicked checkbox's selected state picks add or remove. The
							// containsKey check keeps a path from getting a second thumbnail.
							if (!childView.isSelected()) {
								// 选中状态
								if (!selectedViews.containsKey(path)) {
									final ImageView selectedView = (ImageView) LayoutInflater.from(context).inflate(R.layout.select_item, selectedContainer, false);
									selectedContainer.addView(selectedView);
									
									// 调整滚动条至最后
									selectedView.postDelayed(new Runnable() {
										@Override
										public void run() {
											// Runs 100 ms later so the new thumbnail has been laid
											// out. Example: container 900 px wide in a 720 px
											// viewport scrolls to 180, showing the newest item.
											int distance = selectedContainer.getMeasuredWidth() - selectedScroll.getWidth();
											if (distance > 0) {
												selectedScroll.smoothScrollTo(distance, 0);
											}
										}
									}, 100);
									
									// selectedViews and selectedPics must hold the same paths.
									// deselect removes from both.
									selectedViews.put(path, selectedView);
									adapter.notifyDataSetChanged();
									selectedPics.add(new PicInfo(path, 1));
									updateConfirmState();

									if (!isFinishing()) {
										Glide.with(context).load(path).dontAnimate().error(R.drawable.rc_default_portrait).into(selectedView);
									}

									selectedView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											deselect(path);
										}
									});
									// The counter shows chosen/limit, e.g. "2/10", and is updated
									// on every add and remove.
									countView.setText(selectedPics.size() + "/" + maxCount);
								}
							} else {
								// 取消选中状态
								deselect(path);
							}
						}
					}
				});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                
                // The viewer gets a one-element array holding only the tapped image, so position
                // is always 0 and downloading is turned off.
                Intent intent = new Intent(context, GestureImagePagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("intent_position", 0);
                bundle.putStringArray("intent_images", new String[] { adapter.getData().get(position) });
                bundle.putBoolean("intent_isdownload", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

		confirmLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				// Returns the current selection, possibly empty, in the caller's extras. The
				// button is disabled while the list is empty.
				extras.putParcelableArrayList("intent_images", selectedPics);
				intent.putExtras(extras);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * 恢复选中状态
	 */
	private void restoreSelectedViews() {
		if (selectedPics == null) {
			return;
		}

		// Rebuilds one strip thumbnail per preselected picture, keyed by path, so deselect can
		// later find and remove each one.
		for (final PicInfo pic : selectedPics) {
			final ImageView selectedView = (ImageView) LayoutInflater.from(context).inflate(R.layout.select_item, selectedContainer, false);
			selectedContainer.addView(selectedView);
			selectedViews.put(pic.getPath(), selectedView);
			if (!isFinishing()) {
				Glide.with(context).load(pic.getPath()).dontAnimate().error(R.drawable.rc_default_portrait).into(selectedView);
			}
			selectedView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deselect(pic.getPath());
				}
			});
		}
		// A single-picture pick shows no "n/max" counter.
		if (singlePic) {
			countView.setVisibility(View.GONE);
		} else {
			countView.setVisibility(View.VISIBLE);
			countView.setText(selectedPics.size() + "/" + maxCount);
		}
		updateConfirmState();
	}

	/*** 删除已选中图片 */
	private void removePicByPath(ArrayList<PicInfo> list, String path) {
		// Removes only the first entry with that path and returns at once, so the index shift
		// after remove never matters.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPath().equals(path)) {
				list.remove(i);
				return;
			}
		}
	}

	/**
	 * 取消选中指定图片，已选中时返回true，未选中时返回false
	 */
	private boolean deselect(String path) {
		// Returns true only if the path was selected. The caller's limit check relies on that to
		// tell "deselected" from "refused".
		if (selectedViews.containsKey(path)) {
			selectedContainer.removeView(selectedViews.get(path));
			selectedViews.remove(path);
			adapter.notifyDataSetChanged();
			removePicByPath(selectedPics, path);
			updateConfirmState();
			countView.setText(selectedPics.size() + "/" + maxCount);
			return true;
		}
		return false;
	}

	/**
	 * 更新confirm状态
	 * 
	 */
	private void updateConfirmState() {
		// With nothing selected the confirm area, its label and the counter are all disabled.
		if (selectedPics == null || selectedPics.size() == 0) {
			confirmLayout.setEnabled(false);
			confirmView.setEnabled(false);
			countView.setEnabled(false);
		} else {
			confirmLayout.setEnabled(true);
			confirmView.setEnabled(true);
			countView.setEnabled(true);
		}
	}

	private void initFileViews() {
		progressBar = findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);
		gridView = findViewById(R.id.gridView);
		adapter = new PhotoPickerAdapter(this, imagePaths, selectedPics);
		gridView.setAdapter(adapter);
		selectedContainer = findViewById(R.id.selected_image_layout);
		bottomLayout = findViewById(R.id.bottom_layout);
		confirmLayout = findViewById(R.id.confirm_layout);
		confirmView = findViewById(R.id.confirm);
		countView = findViewById(R.id.select_image_count);
		selectedScroll = findViewById(R.id.selected_image_scrollview);
		restoreSelectedViews();

		tvTitle.setText(R.string.all_photo);
		ivLeft.setVisibility(View.VISIBLE);
		tvFeedback.setText(R.string.folder_list);
		tvFeedback.setVisibility(View.VISIBLE);
		
		if(selectPicMode) {
			bottomLayout.setVisibility(View.GONE);
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
		}

		// Sends the back arrow through onKeyDown, which returns the selection as RESULT_CANCELED.
		ivLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}

		});
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 111) {
				if (data != null) {

					// intent_folder_name becomes the bucket filter. intent_title carries the
					// folder path, of which only the last segment is shown, e.g.
					// "/sdcard/DCIM/Camera" shows "Camera".
					folderName = data.getStringExtra("intent_folder_name");
					String title = data.getStringExtra("intent_title");
					File file = new File(title);
					tvTitle.setText(file.getName());

					loadImagePaths();
					// The grid gets the reloaded list from the chosen folder.
					adapter.updateData(imagePaths);
				}

			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		int count = imagePaths.size();
		// Empties the grid's data and drops the list and grid references once the activity is
		// destroyed.
		if (gridView != null && imagePaths != null && count > 0) {
			imagePaths.clear();
			adapter.notifyDataSetChanged();
			gridView = null;
			imagePaths = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, is handled here. The current selection
		// goes back with RESULT_CANCELED, so the caller still gets the list.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			extras.putParcelableArrayList("intent_images", selectedPics);
			intent.putExtras(extras);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listens for mount, unmount, eject and scanner start/finish on file URIs. The file scheme
		// is needed because these broadcasts carry a file data URI.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");

		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any reload failure during the broadcast is swallowed, so the current grid stays
				// as it is.
				try {
					//重新加载图片列表
					loadImagePaths();
					adapter.updateData(imagePaths);
				} catch (Exception e) {
				}
			}

		};

		registerReceiver(mediaReceiver, filter);
	}
}
