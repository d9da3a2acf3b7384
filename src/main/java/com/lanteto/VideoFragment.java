/*
 * Lists videos from the statuses folder on external storage in a grid, newest first. A tapped
 * video can be saved, shared or previewed from a bottom sheet, and a long press starts a selection
 * mode for saving several at once. onCreateView fills the adapter and filePaths in the same order,
 * so a grid position indexes both, and the tap handler and MultiChoiceModeListener look paths up
 * by it. Saving copies files into the same save folder that SavedVideoFragment lists. Batch saves
 * are also passed to the media scanner with MediaScanListener.
 */
package com.lanteto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class VideoFragment extends Fragment {
    protected GridView gridView;
    VideoAdapter myVideoAdapter;
    /**
     * Absolute paths in the same order as the adapter's items; a grid position indexes this list
     * directly.
     */
    ArrayList<String> filePaths = new ArrayList<String>();
    /**
     * Paths checked in the current selection mode; emptied by onDestroyActionMode.
     */
    HashSet<String> selectedFile = new HashSet<String>();
    /**
     * Reused by saveItem for each file it copies.
     */
    File gridFilePath;
    /**
     * Checked item count copied from the grid on each check change; saveItem reads zero as nothing
     * selected.
     */
    int selectCount;

    public static VideoFragment newInstance() {
        return new VideoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.download_fragment, container, false);
        final BottomSheetLayout bottomSheet = rootView.findViewById(R.id.bottomsheet);
        // Without read permission nothing is listed and no listener is attached, and the bare
        // layout is returned.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            gridView = rootView.findViewById(R.id.grid_view);
            myVideoAdapter = new VideoAdapter(getActivity());
            gridView.setAdapter(myVideoAdapter);
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setMultiChoiceModeListener(new MultiChoiceModeListener());
            // listFiles gives null when the folder cannot be read as a directory, which the check
            // below turns into an empty list.
            File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/WhatsApp/Media/.Statuses").listFiles();
            // The statuses folder may not exist
            if (files == null) {
                files = new File[0];
            }

            try {
                // Only the sort is guarded, so a sort failure leaves files in listing order and
                // the grid is still filled.
                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            } catch (Exception e) {
                Log.e("Sort Error", e.getMessage());
            }

            for (File file : files) {
                String path = file.getAbsolutePath();
                // Only .mp4 and .3gp names match, case-sensitively; the saved list also accepts
                // .avi.
                if (path.endsWith(".mp4") || path.endsWith(".3gp")) {
                    myVideoAdapter.add(file.getAbsolutePath());
                    filePaths.add(file.getAbsolutePath());
                }
            }
            // A missing folder or one with no matching videos ends up here with an empty grid.
            if (filePaths.isEmpty()) {
                Toast.makeText(getActivity(), "No Recent Videos", Toast.LENGTH_SHORT).show();
            }

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                    final MenuSheetView menuSheetView =
                            new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, "", new MenuSheetView.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (bottomSheet.isSheetShowing()) {
                                        bottomSheet.dismissSheet();
                                    }
                                    final String path = filePaths.get(position);
                                    File copyVideo;

                                    switch (item.getItemId()) {
                                        case R.id.download:
                                            try {
                                                copyVideo = new File(path);
                                                // The copy keeps the source file name inside the
                                                // save folder, so saving a name that already exists
                                                // there replaces the earlier copy. Unlike saveItem,
                                                // this single save does not call the media scanner.
                                                FileUtils.copyFileToDirectory(
                                                        copyVideo,
                                                        new File((Environment.getExternalStorageDirectory().getAbsolutePath()
                                                                + "/StorySaver-TechX/")));
                                                Log.d("Image Saved", "Saved");
                                                Toast.makeText(getActivity(), "Video Saved", Toast.LENGTH_LONG).show();

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), "Video not saved", Toast.LENGTH_LONG).show();
                                            }
                                            break;

                                        case R.id.share:
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            Uri videoUri = Uri.parse("file://" + path);
                                            intent.setType("video/*");
                                            intent.putExtra(Intent.EXTRA_STREAM, videoUri);
                                            startActivity(Intent.createChooser(intent, "Share using"));
                                            break;

                                        case R.id.preview:
                                            Intent previewIntent = new Intent(Intent.ACTION_VIEW);
                                            previewIntent.setDataAndType(Uri.parse("file://" + path),
                                                    "video/*");
                                            startActivity(previewIntent);
                                            break;
                                    }
                                    return true;
                                }
                            });
                    // The handler above acts on the download, share and preview ids from this
                    // menu.
                    menuSheetView.inflateMenu(R.menu.bottom_sheet);
                    bottomSheet.showWithSheetView(menuSheetView);

                }
            });
        }
        return rootView;
    }

    public class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The activity's toolbar is hidden while the action bar shows; saving and
            // onDestroyActionMode show it again.
            MainActivity.toolbar.setVisibility(View.GONE);
            mode.setTitle("Select Items");
            // This is a placeholder until onItemCheckedStateChanged writes the real count.
            mode.setSubtitle("One item selected");
            mode.getMenuInflater().inflate(R.menu.multiselect_save, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.save:
                    // saveItem has to run before mode.finish, because finishing calls
                    // onDestroyActionMode, which empties selectedFile.
                    saveItem();
                    mode.finish();
                    MainActivity.toolbar.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        }

        public void saveItem() {
            // With nothing checked, a toast is shown and no copy is made.
            if (selectCount == 0) {
                Toast.makeText(getActivity(), "Select at least one image", Toast.LENGTH_SHORT).show();
            } else {
                Iterator<String> iterator = selectedFile.iterator();
                boolean failed = false;
                // Each file is copied independently; one failed copy is marked and the rest still
                // run.
                while (iterator.hasNext()) {
                    gridFilePath = new File(iterator.next());
                    try {
                        // Each file is copied under its own name into the save folder and created
                        // there if absent; an existing copy with the same name is replaced.
                        FileUtils.copyFileToDirectory(gridFilePath, new File((Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/StorySaver-TechX/")));
                        Log.d("Image Saved", "Saved");
                        // The scanned path is rebuilt from the save folder and the file name,
                        // matching where the copy landed, e.g. the folder plus "a.mp4". A null
                        // mime type array leaves the scanner to work out the type from the file.
                        MediaScannerConnection.scanFile(getActivity(), new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/StorySaver-TechX/" + gridFilePath.getName()}, null, new MediaScanListener());
                    } catch (IOException e) {
                        e.printStackTrace();
                        // After any failure the final toast reports failure, even if the other
                        // files were copied.
                        failed = true;
                    }
                }

                // Shown once after the loop; any failed copy turns it into a failure message.
                Toast.makeText(getActivity(), failed ? "Video not saved" : "Video Saved", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            MainActivity.toolbar.setVisibility(View.VISIBLE);
            // Only the set is emptied here; selectCount is refreshed from the grid on the next
            // check event.
            selectedFile.clear();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {


            // The count comes from the grid, which already reflects this event.
            selectCount = gridView.getCheckedItemCount();
            // Toggled on every event; the grid delivers each check and uncheck in turn, and the
            // set is cleared when the mode ends.
            if (selectedFile.contains(filePaths.get(position))) {
                selectedFile.remove(filePaths.get(position));
                String path = filePaths.get(position);
                Log.e("path ", " = " + path);
            } else {
                selectedFile.add(filePaths.get(position));
                String path = filePaths.get(position);
                Log.e("path ", " = " + path);
            }
            // 1 gives "1 item selected" and 4 gives "4 items selected".
            switch (selectCount) {
                case 1:
                    mode.setSubtitle("1 item selected");
                    break;
                default:
                    mode.setSubtitle("" + selectCount + " items selected");
                    break;
            }

        }

        /**
         * Handed to the media scanner with each copy that saveItem makes, so saved copies reach
         * the media store.
         */
        class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
            /**
             * scanFile manages its own connection, so nothing is needed here.
             */
            @Override
            public void onMediaScannerConnected() {
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d("Scan", "Scanning Completed");
            }
        }
    }
}
