/*
 * Shows inspection photos one per swipe page. onCreate reads the page count, a JSON array string
 * of photo paths and the starting page from the intent. It then attaches a state pager adapter
 * that builds a FotoFragment for each page from its index and the whole JSON string. The page
 * count comes from the count extra, not from the array itself.
 */
package br.com.tallevel.somaseg;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONException;

public class FotoActivity extends FragmentActivity {

    private String urlFotosInspecao;
    private int countFotosInspecao;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foto);

        mPager = findViewById(R.id.pager);

        // Without the extra the count is 0 and the pager shows no pages.
        countFotosInspecao = getIntent().getIntExtra("countFotosInspecao",0);
        urlFotosInspecao = getIntent().getStringExtra("urlFotosInspecao");
        int position = getIntent().getIntExtra("position", 0);

        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Jumping to a page only works once the adapter is set.
        mPager.setCurrentItem(position);
    }

    /**
     * The state adapter drops fragments that are off screen and keeps only their saved state.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // Every page gets the whole JSON string; the fragment picks out its own entry by
                // index.
                return FotoFragment.create(position, urlFotosInspecao);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public int getCount() {
            return countFotosInspecao;
        }
    }
}
