/*
 * Shows the server list in a RecyclerView and a panel describing the current VPN connection, and
 * keeps both in step with SharedPreferences and VPN state callbacks. onCreateView refills the
 * servers from the ServersSaver singleton; loadAdapterData then wraps them, marks as favorite
 * every server whose IP is stored, and sorts them into sections. reloadData runs DownloadXmlTask,
 * which fetches and parses off the main thread and stores the result in that same cache. Row
 * clicks either toggle a favorite or start a connection through Connecting, saving the server's
 * city and IP. updateState records the connection start time and clears the saved data on
 * disconnect, and updateTime redraws the elapsed time every second until onStop or onDestroyView
 * removes its callbacks.
 */
package asia;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normeria.Connecting;
import com.normeria.pty.ltd.R;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ServerListFragment extends Fragment implements ServerListClickListener, VpnStatus.StateListener {
    /**
     * Names of the two preference files opened in onCreate.
     */
    public static final String APP_CONNECTED = "connected";
    public static final String APP_FAVORITES = "favorites";
    //mFavorites - хранит в себе паеы ip:ip, это нужно для того, что бы хранить и быстро получать список избранных серверов   и не парсить
    //весь массив каждый раз
    SharedPreferences mFavorites;
    /**
     * Holds CONNECTION_LOCATION, CONNECTION_IP and CONNECTION_TIME in milliseconds since the
     * epoch; a stored location is what makes the panel show on resume.
     */
    SharedPreferences mCurrentConnection;
    private View rootView;
    private RecyclerView recyclerView;
    private ServerListAdapter mAdapter;
    private Button buttonDisconnect;
    private TextView locationText, ipText, timeConnectedText;
    private RelativeLayout connectionLayout;
    /**
     * Runs updateTime's posts on the main thread; onStop and onDestroyView remove all of its
     * pending callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    private ArrayList<ServerAsia> servers ;
    private ArrayList<ListAdapterItem> items ;
    private ServersSaver serversSaver;
    /**
     * Set true on a connect click or a disconnect press, and reset to false by updateState for any
     * state other than EXITING and NOPROCESS; NOPROCESS clears the saved connection only while
     * this is false.
     */
    private boolean disconnectPressed ;



    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        // With the instance retained, onCreate and the listener registration run once, and the
        // list fields survive a rotation.
        setRetainInstance(true);
        serversSaver =ServersSaver.getInstance();
        disconnectPressed = false;
        mFavorites =getActivity().getSharedPreferences(APP_FAVORITES, Context.MODE_PRIVATE);
        mCurrentConnection = getActivity().getSharedPreferences(APP_CONNECTED, Context.MODE_PRIVATE);
        VpnStatus.addStateListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.asia_server_list, container, false);
        connectionLayout =(RelativeLayout) rootView.findViewById(R.id.info_layout);
        // The panel starts hidden; onResume shows it again when a saved connection exists.
        connectionLayout.setVisibility(View.GONE);
        loadConnectionUI(rootView);
        if(servers==null)
        {
            servers =new ArrayList<ServerAsia>();
        }
        if(items==null)
        {
            items =new ArrayList<ListAdapterItem>();
        }
        if(serversSaver!=null) {
            // Refills from the shared cache that the last successful download set; the retained
            // list is cleared first so a rebuilt view does not add the servers again.
            servers.clear();
            servers.addAll(serversSaver.getServerAsias());
        }
        // This replaces items before the adapter is built below, so the adapter receives the
        // sorted list with its separators.
        loadAdapterData(servers);
        recyclerView  = (RecyclerView) rootView.findViewById(R.id.server_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new ServerListAdapter(items);
        mAdapter.setServerListClickListener(this);
        mAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onFavoriteClick(ServerAsia server, int position) {
        if (server.getType().equals(ServerXMLAttrTemplate.SERVER_TYPE_FAVORITE)) {
            server.setType(ServerXMLAttrTemplate.SERVER_TYPE_NEW);
            deleteIpFromSp(server.getIp());
        } else {
            server.setType(ServerXMLAttrTemplate.SERVER_TYPE_FAVORITE);
            saveIpToSP(server.getIp());
        }
        ServerListController.sortAdaperData(items);
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onConnectionClick(ServerAsia server, int position) {
        if(connectionLayout.getVisibility()==View.GONE) {
            SlideToAboveAndConnect(server);
            connectionLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            connect(server);
        }
        if (mAdapter != null) {
            //сначала выставляем подлючение для адаптера
            mAdapter.setConnectedServer(server.getIp());
        }

        // Set so that a NOPROCESS state reported right away does not wipe the connection data that
        // connect has just saved.
        disconnectPressed=true;
        locationText.setText("Location : " + server.getCity());
        ipText.setText("IP : " + server.getIp());
        // Left without a time here; updateTime fills it in once a CONNECTED state arrives.
        timeConnectedText.setText("Time Connected : ");
    }

    //Загрузить UI и выставить листенер для диконнекта
    public void loadConnectionUI(View rootView)
    {
        locationText = (TextView) rootView.findViewById(R.id.location_text);
        ipText = (TextView) rootView.findViewById(R.id.ip_text);
        timeConnectedText = (TextView) rootView.findViewById(R.id.time_text);
        buttonDisconnect = (Button) rootView.findViewById(R.id.disconnect_button);
        buttonDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionLayout.setVisibility(View.GONE);
                disconnectPressed=true;
                // The panel is hidden first, and disconnect runs from the animation's end
                // callback.
                SlideToBottomAndDisconnect();

            }
        });
    }

    public void hideConnectionLayout() {
        if (connectionLayout != null)
            connectionLayout.setVisibility(View.GONE);
        }


    public void reloadData() {
        // The download is asynchronous, so this log line runs before any result arrives.
        new DownloadXmlTask().execute();
        Log.d("RELOAD DATA", "TRUE");
    }

    public void loadAdapterData(ArrayList<ServerAsia> servers) {
        // items is replaced with a new list rather than cleared. Favorite marking is skipped until
        // onCreate has opened the prefs.
        items = ServerListController.ServersToVM(servers);
        if(mFavorites!=null)
        makeFavorites();
        ServerListController.sortAdaperData(items);
    }

    /**
     * Only ever promotes servers to favorite; servers whose IP is not stored keep their current
     * type.
     */
    public void makeFavorites() {
        String ip;
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                // skip separator items (types 1 and 2)
                if (items.get(i).getType() != 2 && items.get(i).getType() != 1) {
                    ip = items.get(i).getServer().getIp();
                    if (mFavorites.contains(ip)) {
                        items.get(i).getServer().setType(ServerXMLAttrTemplate.SERVER_TYPE_FAVORITE);
                    }
                }

            }
        }
        ServerListController.sortAdaperData(items);
    }

    public void saveIpToSP(String ip) {
        SharedPreferences.Editor editor = mFavorites.edit();
        // The IP is both key and value, so saving a favorite twice overwrites the entry instead of
        // duplicating it.
        editor.putString(ip, ip);
        editor.apply();
    }

    public void deleteIpFromSp(String ip) {
        SharedPreferences.Editor editor = mFavorites.edit();
        editor.remove(ip);
        // apply writes in the background, so the change is already visible to contains checks made
        // right after this returns.
        editor.apply();
    }

    public void saveConnectionData(ServerAsia server) {
        SharedPreferences.Editor editor = mCurrentConnection.edit();
        editor.putString("CONNECTION_LOCATION", server.getCity());
        editor.putString("CONNECTION_IP", server.getIp());
        editor.apply();
    }

    public void deleteConnectionData() {
        SharedPreferences.Editor editor = mCurrentConnection.edit();
        editor.remove("CONNECTION_LOCATION");
        editor.remove("CONNECTION_IP");
        editor.remove("CONNECTION_TIME");
        // clear empties the whole connection file, start time included, so the next CONNECTED
        // state records a fresh start time.
        editor.clear();
        editor.apply();
    }

    /**
     * Returns true only when a location is stored, and fills the location and IP labels as a side
     * effect; the IP label is filled even without a location.
     */
    public boolean defineConnection() {
        boolean connectionExist = false;
        if (mCurrentConnection != null) {
            if (mCurrentConnection.contains("CONNECTION_LOCATION")) {
                Log.d("DEFINE CONNECTION", mCurrentConnection.getString("CONNECTION_LOCATION", ""));
                connectionExist = true;
                String location = mCurrentConnection.getString("CONNECTION_LOCATION", "");
                locationText.setText("Location : " + location);
            }

            if (mCurrentConnection.contains("CONNECTION_IP")) {
                ipText.setText("IP : " + mCurrentConnection.getString("CONNECTION_IP", ""));
                Log.d("DEFINE CONNECTION", mCurrentConnection.getString("CONNECTION_IP", ""));
            }
        }
        return connectionExist;
    }

    public void showConnectionLayout() {
        if (defineConnection()) {
            connectionLayout.setVisibility(View.VISIBLE);
            // This starts the once-a-second timer chain.
            updateTime();
        }
    }

    /**
     * Elapsed seconds are split into h:mm:ss; for example, 3725 s gives sec 5, min 62, hours 1 and
     * finalMin 2, shown as "01:02:05". A stored time of 0 shows 00:00:00. Each call posts itself
     * again after 1000 ms, so every call starts its own repeating chain.
     */
    private void updateTime()
    {
        final long momentOfConnecting = mCurrentConnection.getLong("CONNECTION_TIME", 0);
        Long time_connect = (System.currentTimeMillis() - momentOfConnecting) / 1000;
        final long sec = time_connect % 60;
        long min = time_connect / 60;
        final long hours = min / 60;
        final long finalMin = min % 60;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (momentOfConnecting != 0) {
                    timeConnectedText.setText("Time Connected : " + ((hours < 10) ? "0" : "") + hours + ":"
                            + ((finalMin < 10) ? "0" : "") + finalMin + ":"
                            + ((sec < 10) ? "0" : "") + sec
                    );
                } else {
                    timeConnectedText.setText("Time Connected : " + "00:00:00");
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTime();
            }
        }, 1000);
    }

    /**
     * Moves the panel from one full height below its place up to its place in 200 ms.
     */
    public void SlideToAboveAndConnect(final ServerAsia serverAsia)
    {
        //GO UP!

        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        slide.setDuration(200);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        connectionLayout.startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation drops the fill-after transform, so the panel rests at its
                // own laid-out position.
                connectionLayout.clearAnimation();
                connect(serverAsia);
            }
        });
    }
    public void connect(ServerAsia serverAsia)
    {
        // The previous connection's data is cleared before the new server's city and IP are saved.
        // Clearing also removes the start time, so the next CONNECTED state records a new one.
        deleteConnectionData();
        new Connecting(serverAsia.getServerName(), "","", "", getActivity(), "");
        saveConnectionData(serverAsia);
    }
    public void disconnect(){
        // Stops the VPN by sending the disconnect action to OpenVPNService; the saved connection
        // is deleted before the service is asked to stop.
        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
        deleteConnectionData();
        getActivity().startService(intent);
    }

    public void SlideToBottomAndDisconnect() {
        Log.d("SLIDE AND DISCONNECT", "TRUE ");
        // The reverse of the connect slide: the panel moves down by its own height, and then the
        // adapter's connected marking is cleared and the VPN is disconnected.
        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
        );
        slide.setDuration(200);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        connectionLayout.startAnimation(slide);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                connectionLayout.clearAnimation();
                if (mAdapter != null)
                    mAdapter.clearConnetedServers();
                disconnect();
            }
        });
    }

    /**
     * On failure, doInBackground returns the exception's simple name as text instead of XML, and
     * onPostExecute parses whatever string it receives on the main thread.
     */
    private class DownloadXmlTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                return ServerListController.getXMLData();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return "XmlPullParserException";
            } catch (IOException e) {
                e.printStackTrace();
                return "IOException";
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return "NoSuchAlgorithmException";
            } catch (KeyManagementException e) {
                e.printStackTrace();
                return "KeyManagementException";
            }

        }


        @Override
        protected void onPostExecute(String result) {
            Log.d("LOAD SERVERS ", " " + result);
            try {
                Log.d("ON POST EXECUTE", " TRY BLOCK FRAGMENT SERVERS");
                // The cache is replaced only when parseXML returns; a parse or read error skips
                // this step and only prints the stack trace.
                serversSaver.setServerAsias(ServerListController.parseXML(result));
                mAdapter.updateItemList(
                        ServerListController.ServersToVM(serversSaver.getServerAsias())
                );
                if (mFavorites != null)
                    makeFavorites();
                ServerListController.sortAdaperData(items);

                // Marks the saved connected server again after the reload.
                if (mAdapter != null) {
                    if (mCurrentConnection != null) {
                        if (mCurrentConnection.contains("CONNECTION_IP")) {
                            mAdapter.setConnectedServer(mCurrentConnection.getString("CONNECTION_IP", ""));
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the labels from the saved connection, shows the panel, and starts the timer when a
        // location is stored.
        showConnectionLayout();
        if (mAdapter != null)
            if (mCurrentConnection != null)
                if (mCurrentConnection.contains("CONNECTION_IP")) {
                mAdapter.setConnectedServer(mCurrentConnection.getString("CONNECTION_IP", ""));
            }
        }
    @Override
    public void onDestroyView() {
            Log.d("SERVERLIST ", " ON DESTROY ");
            // Removing every pending post stops the updateTime chain so it no longer touches the
            // labels of a destroyed view.
            handler.removeCallbacksAndMessages(null);
            super.onDestroyView();
        }
    @Override
    public void onStop() {
            Log.d("SERVERLIST ", " ON STOP ");
            handler.removeCallbacksAndMessages(null);
            super.onStop();
        }
    @Override
    public void onDestroy() {
            // Retained, so this runs only when the screen is gone for good, not on a rotation.
            VpnStatus.removeStateListener(this);
            super.onDestroy();
        }

        @Override
        public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
            Log.d("LOG STATUS ", state + " " + logmessage + " " + localizedResId);
            if (!state.equals("EXITING") && !state.equals("NOPROCESS")) {
                disconnectPressed = false;
            }


            if (state.equals("CONNECTED")) {
                SharedPreferences.Editor editor = mCurrentConnection.edit();
                // The start time is written only when none is stored; a stored 0 is replaced by
                // the current time, and a nonzero value survives repeated CONNECTED reports.
                if (mCurrentConnection.getLong("CONNECTION_TIME", 0) == 0)
                    editor.putLong("CONNECTION_TIME", System.currentTimeMillis());



                Log.d("TIME CONNECTING ", " " + System.currentTimeMillis());
                editor.apply();
                updateTime();

            } else if (state.equals("DISCONNECTED")) {
                deleteConnectionData();

            } else if (state.equals("NOPROCESS")) {

                //  Сюда попадаем сразу после выключения
                if (!disconnectPressed) {
                    Log.d("DISCONNECTED ", disconnectPressed + " ");
                    deleteConnectionData();
                }
            }
        }


    }
