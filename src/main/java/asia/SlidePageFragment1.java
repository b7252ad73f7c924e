/*
 * Inflates the layout of the first slide in SignInActivity's pager and returns it; it keeps no
 * state and wires no listeners.
 */
package asia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normeria.pty.ltd.R;

public class SlidePageFragment1 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.asia_fragment_slide_1, container, false);
        return rootView;
    }
}
