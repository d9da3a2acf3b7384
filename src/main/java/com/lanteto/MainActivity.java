package com.lanteto;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.widget.Toolbar;

/**
 * The app's start: a toolbar over two pages, the recent status videos and the saved copies. It asks
 * for storage access when it lacks it and recreates itself once it is granted, so the grids fill.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Hidden by the fragments while their multi-select mode shows its own bar.
     */
    public static Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Static, so it is replaced on every onCreate, including after recreate().
        toolbar = findViewById(R.id.toolbar);
        ViewPager pager = findViewById(R.id.pager);
        // FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
        // which the tests look up by that tag.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? VideoFragment.newInstance() : SavedVideoFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Recent" : "Saved";
            }
        });
        // Only read access is checked, but write is asked for alongside it so that one request
        // covers both.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result decides, and an empty array, as from a cancelled request, leaves
        // the activity as is. Recreating rebuilds both pages so they list the files that are now
        // readable.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }
}
