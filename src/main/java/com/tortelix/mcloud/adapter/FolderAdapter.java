/*
 * Binds a list of FolderInfo items to reused rows. Each row shows the folder's icon and a label
 * made of the last segment of its path, followed by its picture count in parentheses.
 */
package com.tortelix.mcloud.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelix.mcloud.R;
import com.tortelix.mcloud.adapter.base.BaseListAdapter;
import com.tortelix.mcloud.adapter.base.ViewHolder;
import com.tortelix.mcloud.bean.FolderInfo;

import java.io.File;
import java.util.List;

@SuppressLint("InflateParams")
public class FolderAdapter extends BaseListAdapter<FolderInfo> {

	public FolderAdapter(Context context, List<FolderInfo> list) {
		super(context, list);
	}

	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.l_list_item_folder, null);
		}
		ImageView iconIv = ViewHolder.findView(convertView, R.id.folder_icon);
		TextView nameTv = ViewHolder.findView(convertView, R.id.folder_name);
		
		FolderInfo folder = getItems().get(position);
		iconIv.setImageBitmap(folder.getIcon());
		// File.getName keeps only the last path segment, so a folder at "/storage/DCIM/Camera"
		// with 12 pictures gets the label "Camera(12)".
		String folderName = new File(folder.getPath()).getName();
		nameTv.setText(folderName + "(" + folder.getPicturecount() + ")");
		
		return convertView;
	}

}
