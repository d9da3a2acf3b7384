/*
 * Lists the video files in the app's save folder on external storage in a grid, newest first. A
 * tapped video can be shared or previewed from a bottom sheet menu, and a long press starts a
 * selection mode for deleting several at once. onCreateView fills the adapter and the filePaths
 * list in the same order, so a grid position indexes both, and the tap handler and
 * MultiChoiceModeListener both look up paths by that position. The listener keeps selectedFile and
 * selectCount in step with the grid's checks; deleteItem uses them, then restarts the host
 * activity so the folder is read again.
 */
package com.lanteto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class SavedVideoFragment extends Fragment {
    protected GridView gridView;
    SavedVideoAdapter myVideoAdapter;
    /**
     * Absolute paths of the listed videos, kept in the same order as the adapter's items so a grid
     * position maps straight to its file.
     */
    ArrayList<String> filePaths = new ArrayList<String>();
    /**
     * Paths checked in the current selection mode; onDestroyActionMode empties it, so each new
     * selection starts from nothing.
     */
    HashSet<String> selectedFile = new HashSet<String>();
    /**
     * Reused by deleteItem for each path it deletes.
     */
    File gridFilePath;
    /**
     * Count of checked grid items, copied from the grid on every check change; deleteItem reads
     * zero as nothing selected.
     */
    int selectCount;

    public static SavedVideoFragment newInstance() {
        return new SavedVideoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.saved_image_fragment, container, false);
        final BottomSheetLayout bottomSheet = rootView.findViewById(R.id.bottomsheet);

        // Without read permission no grid, adapter or listener is set up, and the fragment returns
        // the bare layout.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            gridView = rootView.findViewById(R.id.grid_view);
            myVideoAdapter = new SavedVideoAdapter(getActivity());
            gridView.setAdapter(myVideoAdapter);
            // In modal multi-choice mode a long press opens an action mode that
            // MultiChoiceModeListener drives, while plain taps still reach the item click
            // listener.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setMultiChoiceModeListener(new MultiChoiceModeListener());


            // listFiles returns null when the folder is missing; an empty array then leaves the
            // grid empty.
            File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/StorySaver-TechX/").listFiles();
            if (files == null) {
                files = new File[0];
            }

            try {
                // Newest modification time comes first: a file changed at time 200 lists before
                // one changed at 100. The try also wraps the filter loop, so an exception there
                // stops filling partway and is only logged.
                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                for (File file : files) {
                    String path = file.getAbsolutePath();
                    // Suffix matching is case-sensitive, so "clip.MP4" is skipped. Each match goes
                    // to the adapter and to filePaths together, which keeps their indexes aligned.
                    if (path.endsWith(".mp4") || path.endsWith(".3gp") || path.endsWith(".avi")) {
                        myVideoAdapter.add(file.getAbsolutePath());
                        filePaths.add(file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                Log.e("Sort Error", e.getMessage());
            }

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                    // A new menu sheet is built on each tap, and the final position lets the menu
                    // handler look up the tapped file later.
                    final MenuSheetView menuSheetView =
                            new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, "", new MenuSheetView.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Closing the sheet first means it goes away whichever entry
                                    // is picked, including ids the switch does not handle.
                                    if (bottomSheet.isSheetShowing()) {
                                        bottomSheet.dismissSheet();
                                    }
                                    File shareVideo;
                                    final String path = filePaths.get(position);
                                    switch (item.getItemId()) {
                                        case R.id.share:
                                            shareVideo = new File(path);
                                            Intent i = new Intent(Intent.ACTION_SEND);
                                            // A raw file URI is handed to another app.
                                            i.setType("video/*");
                                            i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + shareVideo.getAbsolutePath()));
                                            startActivity(Intent.createChooser(i, "Share using"));
                                            break;

                                        case R.id.preview:
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // Any app that handles a video view intent for this
                                            // URI opens it.
                                            intent.setDataAndType(Uri.parse("file://" + path),
                                                    "video/*");
                                            startActivity(intent);
                                            break;
                                    }
                                    return true;
                                }
                            });
                    // The sheet's entries come from this menu resource; only the share and preview
                    // ids do anything.
                    menuSheetView.inflateMenu(R.menu.bottom_sheet_two);
                    bottomSheet.showWithSheetView(menuSheetView);

                }
            });
        }
        return rootView;
    }

    public class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The activity's shared toolbar is hidden while the action mode bar shows;
            // onActionItemClicked and onDestroyActionMode make it visible again.
            MainActivity.toolbar.setVisibility(View.GONE);
            mode.setTitle("Select Items");
            // This is a placeholder until the first check event, when onItemCheckedStateChanged
            // sets the real count.
            mode.setSubtitle("One item selected");
            mode.getMenuInflater().inflate(R.menu.multiselect_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    // Deletion must run before mode.finish, because finishing calls
                    // onDestroyActionMode, which empties selectedFile.
                    deleteItem();
                    MainActivity.toolbar.setVisibility(View.VISIBLE);
                    mode.finish();
                    break;
            }
            return true;
        }

        public void deleteItem() {
            // With nothing checked, only a toast is shown and no file is touched.
            if (selectCount == 0) {
                Toast.makeText(getActivity(), "Select at least one image", Toast.LENGTH_SHORT).show();
            } else {
                Iterator<String> iterator = selectedFile.iterator();
                while (iterator.hasNext()) {
                    gridFilePath = new File(iterator.next());
                    // Paths that no longer exist are skipped, and the result of delete is not
                    // checked.
                    if (gridFilePath.exists()) {
                        gridFilePath.delete();
                        new SavedVideoAdapter(getActivity()).notifyDataSetChanged();
                    }
                }

                // Restart the activity without animation so the grid is reloaded
                getActivity().finish();
                // Cancelling the transition both after finish and after startActivity suppresses
                // the exit and the enter animation. Restarting with the same intent builds a fresh
                // fragment that lists the folder again, without the deleted files.
                getActivity().overridePendingTransition(0, 0);
                startActivity(getActivity().getIntent());
                getActivity().overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            MainActivity.toolbar.setVisibility(View.VISIBLE);
            // Only the set is emptied here; the selection count is refreshed from the grid on the
            // next check event.
            selectedFile.clear();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            // The count is read from the grid, which already includes this event, so it is not
            // derived from the set's size.
            selectCount = gridView.getCheckedItemCount();
            // The set is toggled regardless of the checked flag; it stays in step with the grid
            // while every check event is delivered once, and is cleared when the mode ends.
            if (selectedFile.contains(filePaths.get(position))) {
                selectedFile.remove(filePaths.get(position));
                String path = filePaths.get(position);
                Log.e("path ", " = " + path);
            } else {
                selectedFile.add(filePaths.get(position));
                String path = filePaths.get(position);
                Log.e("path ", " = " + path);
            }
            // Wording follows the count: 1 gives "1 item selected" and 3 gives "3 items selected".
            switch (selectCount) {
                case 1:
                    mode.setSubtitle("1 item selected");
                    break;
                default:
                    mode.setSubtitle("" + selectCount + " items selected");
                    break;
            }
        }

    }

}
