/*
 * Robolectric tests of the sign-in pager screen. The three page dots must follow the current page,
 * and back must step the pager back one page. The two buttons must start AppActivity and the
 * sign-up page, and a launch counter in the settings file must trigger a rating dialog.
 */
package asia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.normeria.pty.ltd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private static int dot(SignInActivity activity, int id) {
        // Identifies a dot's state by the drawable resource its background was created from, which
        // the Robolectric shadow records.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void dotsFollowThePagesAndBackStepsBackOnePage() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals(R.drawable.asia_dot_active, dot(activity, R.id.first_dot));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        // Jumps two pages and idles so any page-change callback has run before the dots are read.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.asia_dot_disable, dot(activity, R.id.first_dot));
        assertEquals(R.drawable.asia_dot_disable, dot(activity, R.id.second_dot));
        assertEquals(R.drawable.asia_dot_active, dot(activity, R.id.third_dot));

        // On page 2, back goes to page 1 instead of leaving, and the dots update without idling.
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.asia_dot_active, dot(activity, R.id.second_dot));
        assertEquals(R.drawable.asia_dot_disable, dot(activity, R.id.third_dot));
    }

    @Test
    public void signInOpensTheAppAndSignUpTheSignUpPage() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.login_btn_sign_in).performClick();
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.login_btn_sign_up).performClick();
        Intent signUp = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals(WebContract.SIGN_UP_LINK, signUp.getStringExtra(WebContract.OPEN_LINK_KEY));
    }

    @Test
    public void everyFifteenthLaunchAsksForARating() {
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SettingsFragment.APP_PREFERENCES, Context.MODE_PRIVATE);
        // Starting at 13, the first launch raises the count to 14 with no dialog. The second
        // reaches the fifteenth launch, shows the dialog and resets the count to 0.
        settings.edit().putInt(SettingsFragment.APP_LAUNCH_COUNT, 13).commit();
        Robolectric.buildActivity(SignInActivity.class).setup();
        // Robolectric resets the latest dialog between tests, so any dialog found here came from
        // these launches.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(14, settings.getInt(SettingsFragment.APP_LAUNCH_COUNT, -1));

        Robolectric.buildActivity(SignInActivity.class).setup();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, settings.getInt(SettingsFragment.APP_LAUNCH_COUNT, -1));
    }
}
