/*
 * Shows a site in a WebView that can only be used once a VPN tunnel is up. onStart hands the
 * server details, taken from the launching intent or from saved state, to a new Connecting.
 * updateState, registered with VpnStatus, hides the spinner, loads the site and unlocks touch
 * input when the state reaches CONNECTED. onStop binds to OpenVPNService, and the
 * ServiceConnection marks the profile disconnected, stops the VPN through its management interface
 * and unbinds. The UrlLoad and vpnconnected flags are shared by the WebView client, the state
 * listener, the touch gate and the saved instance state.
 */
package com.normeria;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.normeria.pty.ltd.R;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class TwoActivity extends Activity implements VpnStatus.StateListener {
	/**
	 * UrlLoad stays true until the first page finishes, so updateState loads site only before
	 * that; vpnconnected decides whether touches reach the views.
	 */
	boolean UrlLoad, vpnconnected;
	WebView webView;
	ProgressBar pbConnect;
	protected OpenVPNService mService;
	ServiceConnection mConnection;
	Context ctx;
	String address, port, country, name, site, proto, key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.two_layout);
		webView = (WebView) findViewById(R.id.webView);
		// The bundle keys read here match those written in onSaveInstanceState, so recreation
		// keeps the server fields, both flags and the WebView history.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
			vpnconnected = savedInstanceState.getBoolean("vpnconnected");
			UrlLoad = savedInstanceState.getBoolean("UrlLoad");
			address=savedInstanceState.getString("address");
			port=savedInstanceState.getString("port");
			country=savedInstanceState.getString("country");
			name=savedInstanceState.getString("name");
			site=savedInstanceState.getString("site");
			proto=savedInstanceState.getString("proto");
			key=savedInstanceState.getString("key");
		} else {
			Intent ii = this.getIntent();
			address = ii.getStringExtra("address");
			port = ii.getStringExtra("port");
			country = ii.getStringExtra("country");
			name = ii.getStringExtra("name");
			site = ii.getStringExtra("site");
			proto = ii.getStringExtra("proto");
			key = ii.getStringExtra("key");
			UrlLoad = true;
			vpnconnected = false;
		}
		webView.getSettings().setJavaScriptEnabled(true); // enable
		// javascript
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setBuiltInZoomControls(true);
		try {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,Bitmap favicon) {
					pbConnect.setVisibility(View.VISIBLE); // when page starts
					// set progress visible
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					pbConnect.setVisibility(View.GONE); // fades away when
					// finished loading
					UrlLoad = false;
					Log.e("onPageFinished", "onPageFinished");
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					// Returning true after loading the URL here keeps every followed link inside
					// this VPN-gated view instead of handing it to another app.
					view.loadUrl(url);
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(ctx, StartActivity.class);
			startActivity(intent);
		}
		pbConnect = (ProgressBar) findViewById(R.id.pbConnect);
		ctx = getApplicationContext();
		// The listener is removed in onDestroy; updateState posts its UI work to the main looper
		// instead of touching views directly.
		VpnStatus.addStateListener(this);
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// We've bound to OpenVPNService, cast the IBinder and get
				// the service instance
				OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
				mService = binder.getService();
				ProfileManager.setConntectedVpnProfileDisconnected(TwoActivity.this);
				if (mService != null && mService.getManagement() != null)
					mService.getManagement().stopVPN();
				// Unbinding straight after stopping makes each bind from onStop a one-shot: bind,
				// mark disconnected, stop, release.
				unbindService(mConnection);
			}
			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mService = null;
			}
		};
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Until updateState sees CONNECTED every touch is consumed and dropped, and a NOPROCESS
		// state locks input again.
		if (vpnconnected) // vpn connected
			return super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	public void onBackPressed() {
		// With no page history the press is ignored, so Back never finishes this activity.
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
		outState.putBoolean("vpnconnected", vpnconnected);
		outState.putBoolean("UrlLoad", UrlLoad);
		outState.putString("address", address);
		outState.putString("port", port);
		outState.putString("country", country);
		outState.putString("name", name);
		outState.putString("site", site);
		outState.putString("proto", proto);
		outState.putString("key", key);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// This runs on every start, so coming back after onStop stopped the VPN starts a new
			// connection; note that the argument order differs from the field order.
			new Connecting(address, proto, port, name, this,key);
			Log.e("TAG", "onStart");
			// The spinner stays up until updateState sees CONNECTED.
			pbConnect.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(ctx, StartActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		applicationdidenterbackgrund();
	}

	@Override
	protected void onDestroy() {
		VpnStatus.removeStateListener(this);
		super.onDestroy();
	}
	public void applicationdidenterbackgrund() {
		// binds to the VPN service; the connection then stops the running VPN
		Log.e("off", "off ");
		try {
			Intent intent = new Intent(this, OpenVPNService.class);
			intent.setAction("de.blinkt.openvpn.START_SERVICE");
			// Flags 0 leave out BIND_AUTO_CREATE, so this bind does not create the service itself.
			bindService(intent, mConnection, 0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void updateState(String state, String logmessage, int localizedResId,VpnStatus.ConnectionStatus level) {
		Log.d("state", state);
		// States are matched as exact strings; every state other than CONNECTED and NOPROCESS is
		// ignored here.
		if (state.equals("CONNECTED")) {
			Log.d("TAG","--------------------------------CONNECTED ENTER");// vpn
			// connected
			Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					pbConnect.setVisibility(View.INVISIBLE);
					if (UrlLoad) {
						try {
							webView.loadUrl(site);
						} catch (Exception e) {
							e.printStackTrace();
							Intent intent = new Intent(ctx, StartActivity.class);
							startActivity(intent);
						}
					}
					vpnconnected = true;
				}
			});
		}
		// vpn not connected
		if (state.equals("NOPROCESS")) {
			// Unlike the CONNECTED branch, this flag is set directly on the calling thread and not
			// through the handler.
			vpnconnected = false;
		}
	}
}
