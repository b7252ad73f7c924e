package asia;

import android.os.Bundle;

import com.normeria.WebActivity;

/**
 * WebActivity for the asia screens: the link comes under WebContract.OPEN_LINK_KEY.
 */
public class WebViewActivity extends WebActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url2", getIntent().getStringExtra(WebContract.OPEN_LINK_KEY));
        super.onCreate(savedInstanceState);
    }
}
