package com.lanteto;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * Grid cells for a list of video file paths: each shows the video's thumbnail, framed by a colour
 * that marks the cell when it is checked.
 */
public class VideoAdapter extends ArrayAdapter<String> {

    public VideoAdapter(Context context) {
        // Resource id 0 is never used, because getView always supplies its own cell.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is, so the root of video_cell must be an ImageView or this
        // cast throws.
        ImageView cell = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.video_cell, parent, false));
        // Null, leaving the placeholder colour, when the file has no readable video frame.
        cell.setImageBitmap(ThumbnailUtils.createVideoThumbnail(getItem(position), MediaStore.Video.Thumbnails.MINI_KIND));
        return cell;
    }
}
