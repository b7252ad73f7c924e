/*
 * Entry screen with a three-page swipe pager and a row of dot indicators. Its sign-in button opens
 * AppActivity, and its sign-up button opens the sign-up page in WebViewActivity. Page changes from
 * the pager drive switchDotIndicator, and the back key walks pages backward before leaving. Each
 * creation also bumps a launch counter in the shared "settings" preferences and shows a rating
 * prompt every fifteenth time.
 */
package asia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.freshdesk.mobihelp.Mobihelp;
import com.normeria.pty.ltd.R;

public class SignInActivity extends FragmentActivity {

    /**
     * Must match the three dots handled in switchDotIndicator and the cases in the pager adapter's
     * getItem.
     */
    private static final int NUM_PAGES = 3;
    private ViewPager mPager;
    private SharedPreferences mSettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asia_sign_in);
        // -1 falls into the last branch, so the first dot starts active before the pager reports
        // any page.
        switchDotIndicator(-1);
        Button signInButton = (Button) findViewById(R.id.login_btn_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInActivity.this, AppActivity.class);
                startActivity(intent);
            }
        });


        Button signUpButton = (Button) findViewById(R.id.login_btn_sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInActivity.this, WebViewActivity.class);
                intent.putExtra(WebContract.OPEN_LINK_KEY, WebContract.SIGN_UP_LINK);
                startActivity(intent);
            }
        });

        mPager = (ViewPager) findViewById(R.id.pager);
        PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    switchDotIndicator(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            }
        );
        // Same file SettingsFragment uses, so its forgotUser clear() also resets this counter.
        mSettings = getSharedPreferences(SettingsFragment.APP_PREFERENCES, Context.MODE_PRIVATE);
        if (mSettings != null) countLaunchesAndShowRating();
    }


    /**
     * Counts activity creations. For example, a stored 14 becomes 15, reaches the limit, shows the
     * Mobihelp rating dialog and stores 0, while a stored 3 just becomes 4. So the dialog appears
     * on every fifteenth creation.
     */
    private void countLaunchesAndShowRating() {
        int count = mSettings.getInt(SettingsFragment.APP_LAUNCH_COUNT, 0);
        ++count;
        if (count >= 15) {
            Mobihelp.showAppRateDialog(this);
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt(SettingsFragment.APP_LAUNCH_COUNT, 0);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt(SettingsFragment.APP_LAUNCH_COUNT, count);
            editor.apply();
        }
    }


    @Override
    public void onBackPressed() {
        // On the first page, back closes the activity and ends the process; on any later page it
        // moves one page left instead.
        if (mPager.getCurrentItem() == 0) {
            finish();
            System.exit(0);
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * Looks the dots up on each call, and all three must exist or nothing changes. Any position
     * outside 0 to 2 marks the first dot, as for page 0.
     */
    private void switchDotIndicator(int position) {
        ImageView firstDot = (ImageView) findViewById(R.id.first_dot);
        ImageView secondDot = (ImageView) findViewById(R.id.second_dot);
        ImageView thirdDot = (ImageView) findViewById(R.id.third_dot);
        if (position == 0) {
            if ((firstDot != null) && (secondDot != null) && (thirdDot != null)) {
                firstDot.setBackgroundResource(R.drawable.asia_dot_active);
                secondDot.setBackgroundResource(R.drawable.asia_dot_disable);
                thirdDot.setBackgroundResource(R.drawable.asia_dot_disable);
            }
        } else if (position == 1) {
            if ((firstDot != null) && (secondDot != null) && (thirdDot != null)) {
                firstDot.setBackgroundResource(R.drawable.asia_dot_disable);
                secondDot.setBackgroundResource(R.drawable.asia_dot_active);
                thirdDot.setBackgroundResource(R.drawable.asia_dot_disable);
            }
        } else if (position == 2) {
            if ((firstDot != null) && (secondDot != null) && (thirdDot != null)) {
                firstDot.setBackgroundResource(R.drawable.asia_dot_disable);
                secondDot.setBackgroundResource(R.drawable.asia_dot_disable);
                thirdDot.setBackgroundResource(R.drawable.asia_dot_active);
            }
        } else {
            if ((firstDot != null) && (secondDot != null) && (thirdDot != null)) {
                firstDot.setBackgroundResource(R.drawable.asia_dot_active);
                secondDot.setBackgroundResource(R.drawable.asia_dot_disable);
                thirdDot.setBackgroundResource(R.drawable.asia_dot_disable);
            }
        }
    }

    /**
     * A state pager adapter builds a fresh fragment whenever a page is needed and may drop pages
     * far from view.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Page order here sets which slide each dot stands for; positions past 2 fall back to
            // the first slide.
            switch (position) {
                case 0:
                    fragment = new SlidePageFragment1();
                    break;
                case 1:
                    fragment = new SlidePageFragment2();
                    break;
                case 2:
                    fragment = new SlidePageFragment3();
                    break;
                default:
                    fragment = new SlidePageFragment1();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

    }
}
