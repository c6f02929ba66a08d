/*
 * Builds a folder list for the image picker from the MediaStore. All images are queried
 * newest-modified first and grouped by bucket with MediaUtils. Each non-empty bucket becomes a
 * FolderInfo holding its name, picture count, a micro thumbnail of the first entry, its directory
 * path and a copy of its entries. Tapping a folder returns its path and bucket name as RESULT_OK;
 * AlbumImageFileActivity uses the bucket name as its query filter. A media broadcast receiver,
 * active from onResume to onPause, rebuilds the list.
 */
package com.tortelix.mcloud.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.FolderAdapter;
import com.tortelix.mcloud.bean.FolderInfo;
import com.tortelix.mcloud.util.MediaUtils;
import com.hjq.toast.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class AlbumImageFolderActivity extends BaseActivity {

    private ListView listView;
    private FolderAdapter folderAdapter;

    // Owned here and passed to FolderAdapter in initFolderViews; loadFolders clears and refills it
    // on each load.
    List<FolderInfo> folders = new ArrayList<FolderInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_image_folder);

        // The adapter has to exist before loadFolders runs. Any exception thrown during loading or
        // the adapter update, such as an entry id that is not numeric, is caught and shown as a
        // load-failure toast.
        initFolderViews();
        setListeners();

        try {
            loadFolders();
            folderAdapter.updateData(folders);
        } catch (Exception e) {
            ToastUtils.show(R.string.photo_load_failed);
        }
    }

    /**
     * 加载文件列表信息
     * 
     */
    private void loadFolders() {
        if (folders != null) {
            folders.clear();
        }

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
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

        Map<String, LinkedList<String>> photosByBucket = MediaUtils.groupImagesByBucket(cursor);
        // Keys are bucket display names and values are that bucket's entries. Empty or null lists
        // are skipped, so every folder shown has at least one picture.
        for (Map.Entry<String, LinkedList<String>> entry : photosByBucket.entrySet()) {
            LinkedList<String> valueList = entry.getValue();
            if (valueList == null || valueList.size() <= 0) {
                continue;
            }

            FolderInfo folder = new FolderInfo();
            folder.setDisplayName(entry.getKey());
            folder.setPicturecount(String.valueOf(valueList.size()));
            // Each entry is split at "&": the part before is a numeric image id for the thumbnail,
            // and the part after is the file path. Example: "42&/sdcard/DCIM/a.jpg" gives id 42
            // and path "/sdcard/DCIM/a.jpg".
            String imageId = valueList.get(0).split("&")[0];
            // Split at the first "&" only: the path itself may hold one.
            String path = valueList.get(0).split("&", 2)[1];
            // Cuts the file name off to get the folder's directory, e.g. "/sdcard/DCIM/a.jpg"
            // becomes "/sdcard/DCIM".
            path = path.substring(0, path.lastIndexOf("/"));

            // A MICRO_KIND thumbnail of the first entry, looked up by id, serves as the folder
            // icon.
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
                    Integer.valueOf(imageId).intValue(),
                    MediaStore.Images.Thumbnails.MICRO_KIND,
                    new BitmapFactory.Options());
            folder.setIcon(bitmap);
            folder.setPath(path);
            // The folder gets its own copy of the bucket's entries.
            List<String> bucketEntries = new ArrayList<String>();
            for (String str : valueList) {
                bucketEntries.add(str);
            }
            folder.entries = bucketEntries;

            folders.add(folder);
        }
        
        cursor.close();
    }

    private void setListeners() {
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                FolderInfo folder = folderAdapter.getData().get(position);
                Intent intent = new Intent();
                // Path and bucket name are returned separately: the caller shows the path's last
                // segment as its title and filters its image query by the name.
                intent.putExtra("intent_title", folder.getPath());
                intent.putExtra("intent_folder_name", folder.getDisplayName());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    public void initFolderViews() {
        tvTitle.setText(R.string.folder_list);
        ivLeft.setVisibility(View.VISIBLE);
        listView = findViewById(R.id.listview);
        folderAdapter = new FolderAdapter(context, folders);
        listView.setAdapter(folderAdapter);
    }

    private BroadcastReceiver mediaReceiver = null;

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
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI, so the filter needs the file scheme to match them.
        filter.addDataScheme("file");

        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any failure during a broadcast-triggered reload is logged and reported by toast,
                // leaving the activity running.
                try {
                    //重新加载文件夹列表
                    loadFolders();
                    folderAdapter.updateData(folders);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.photo_load_failed);
                }
            }

        };

        registerReceiver(mediaReceiver, filter);
    }
}
