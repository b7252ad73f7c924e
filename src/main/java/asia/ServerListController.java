/*
 * Fetches an XML server list over HTTPS, turns each server element into a ServerAsia, wraps
 * servers as list rows, and reorders the rows into a favorites section and a locations section.
 * The usual path is getXMLData, which returns the whole body as one string, then parseXML, which
 * builds the servers, then ServersToVM, which wraps them, and finally sortAdaperData, which
 * rebuilds the row list in place with a separator row heading each section. The static methods
 * share no state except the feed address, so they can be called in any order on any lists.
 */
package asia;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerListController {



    /**
     * Read only by getXMLData, which casts the opened connection to HttpsURLConnection, so the
     * address must keep an https scheme or that cast throws ClassCastException.
     */
    private static String SERVERLIST_URL = "https://feeds.example/feeds/servers.xml";

    /**
     * Keeps input order, one row per server; a null list yields an empty list rather than null.
     */
    public static ArrayList<ListAdapterItem> ServersToVM(ArrayList<ServerAsia> servers)
    {
         ArrayList<ListAdapterItem> listAdapterItems = new ArrayList<ListAdapterItem>();
        if (servers!=null) {
            for (ServerAsia server : servers) {
                listAdapterItems.add(new ListAdapterItem(server));
            }
        }
        return listAdapterItems;
    }
    /**
     * Rebuilds the list in place from its server rows only, so separators left by an earlier call
     * are dropped and fresh ones added, and repeated calls never stack separators. A row survives
     * only if its server type is exactly favorite or new. Example: favorites B and A and location
     * C give favSep at 0, A, B, locSep at 3, C.
     */
    public static void sortAdaperData(ArrayList<ListAdapterItem> adapterServerList)
    {
        // 1 - favorites separator, 2 - locations separator
        ListAdapterItem favoriteSeparator = new ListAdapterItem(1);
        ListAdapterItem locationSeparator = new ListAdapterItem(2);
        ArrayList<ListAdapterItem> adapterServerFavorites = new ArrayList<ListAdapterItem>();
        ArrayList<ListAdapterItem> adapterServerLocations = new ArrayList<ListAdapterItem>();



        // The separator check comes first so a separator row is never asked for its server.
        for (int i = 0; i < adapterServerList.size(); i++) {
            if (!adapterServerList.get(i).isSeparator())
                if (adapterServerList.get(i).getServer().getType().equals(ServerXMLAttrTemplate.SERVER_TYPE_FAVORITE)) {
                    adapterServerFavorites.add(adapterServerList.get(i));
                }
        }
        // itemsSort sorts in place and returns the same list, so this reassignment keeps the same
        // object.
        adapterServerFavorites = itemsSort(adapterServerFavorites);

        for (int i = 0; i < adapterServerList.size(); i++) {
            if (!adapterServerList.get(i).isSeparator())
                if (adapterServerList.get(i).getServer().getType().equals(ServerXMLAttrTemplate.SERVER_TYPE_NEW)) {
                    adapterServerLocations.add(adapterServerList.get(i));
                }
        }
        adapterServerLocations = itemsSort(adapterServerLocations);

        // When only one section has rows, only its separator is added, at position 0.
        if (adapterServerFavorites.size() > 0 && adapterServerLocations.size() == 0) {
            adapterServerList.clear();
            favoriteSeparator.setFavoriteSeparatorPos(0);
            adapterServerList.add(favoriteSeparator);
            adapterServerList.addAll(adapterServerFavorites);
        } else if (adapterServerLocations.size() > 0 && adapterServerFavorites.size() == 0) {
            adapterServerList.clear();
            locationSeparator.setLocationSeparatorPos(0);
            adapterServerList.add(locationSeparator);
            adapterServerList.addAll(adapterServerLocations);
        } else {
            adapterServerList.clear();
            favoriteSeparator.setFavoriteSeparatorPos(0);
            adapterServerList.add(favoriteSeparator);
            adapterServerList.addAll(adapterServerFavorites);
            // The position equals the row count so far, one separator plus the favorites, e.g. 3
            // when there are two favorites.
            locationSeparator.setLocationSeparatorPos(adapterServerList.size());
            adapterServerList.add(locationSeparator);
            adapterServerList.addAll(adapterServerLocations);

        }

    }
    /**
     * Sorts in place by city using String.compareTo, which is case-sensitive, so "Zurich" comes
     * before "amsterdam"; Collections.sort is stable, so rows with equal cities keep their order.
     */
    public static ArrayList<ListAdapterItem> itemsSort(ArrayList<ListAdapterItem> itemsToSort) {
        Collections.sort(itemsToSort,new Comparator<ListAdapterItem>() {
            @Override
            public int compare(ListAdapterItem lhs, ListAdapterItem rhs) {
                return lhs.getServer().getCity().compareTo(rhs.getServer().getCity());
            }
        });
        return itemsToSort;
    }


    /**
     * Only start tags named server produce a ServerAsia, and other elements are ignored.
     * Attributes are read without a namespace. Capacity, status and visible go through
     * Integer.parseInt, so a missing or non-numeric value throws NumberFormatException out of this
     * method.
     */
    public static ArrayList<ServerAsia> parseXML(String line) throws XmlPullParserException, IOException
    {
        ArrayList<ServerAsia> tempServerList = new ArrayList<ServerAsia>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(line));
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                System.out.println("Start document ");

            } else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("server")) {
                ServerAsia serverAsia = new ServerAsia();
                serverAsia.setCapacity(Integer.parseInt(xpp.getAttributeValue(null, ServerXMLAttrTemplate.SERVER_CAPACITY)));
                serverAsia.setCity(xpp.getAttributeValue(null, ServerXMLAttrTemplate.SERVER_CITY));
                serverAsia.setCountry(xpp.getAttributeValue(null, ServerXMLAttrTemplate.SERVER_COUNTRY));
                serverAsia.setIcon(xpp.getAttributeValue(null, ServerXMLAttrTemplate.SERVER_ICON));
                serverAsia.setIp(xpp.getAttributeValue(null, ServerXMLAttrTemplate.SERVER_IP));
                serverAsia.setServerName(xpp.getAttributeValue(null, ServerXMLAttrTemplate.SERVER_NAME));
                serverAsia.setStatus(Integer.parseInt(xpp.getAttributeValue(null, ServerXMLAttrTemplate.SERVER_STATUS)));
                serverAsia.setVisible(Integer.parseInt(xpp.getAttributeValue(null, ServerXMLAttrTemplate.SERVER_VISIBLE)));
                // Every parsed server starts as new; the fragment later marks favorites from its
                // saved IPs.
                serverAsia.setType(ServerXMLAttrTemplate.SERVER_TYPE_NEW);
                tempServerList.add(serverAsia);

            }
            eventType = xpp.next();
        }
        System.out.println("End document");
        return tempServerList;
    }

    /**
     * Reads the response line by line and joins the lines with no separator, so the result is one
     * line of text. InputStreamReader is built without a charset, so the platform default decodes
     * the bytes. Failures while opening the connection propagate to the caller.
     */
    public  static String getXMLData() throws IOException, XmlPullParserException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection urlConnection = null;
        URL currentUrl = new URL(SERVERLIST_URL);
        urlConnection =    (HttpsURLConnection) currentUrl.openConnection() ;
        InputStreamReader isReader = null;
        BufferedReader br = null;
        String temp = "";
        Log.d("FILE FROM URL ",currentUrl.getFile());
        InputStream in = urlConnection.getInputStream();
        isReader = new InputStreamReader(in);
        Log.d("FILE FROM URL ",isReader.getEncoding());

        br = new BufferedReader(isReader);
        String line = "";
        try {
            while ((line = br.readLine()) != null) {
                // Line terminators are dropped, so text that spanned two lines is joined directly.
                temp += line;
            }
        } finally {
            // Closing the BufferedReader closes the wrapped stream as well, and this runs even if
            // a read fails.
            br.close();
            urlConnection.disconnect();
        }
        return temp;
    }
}
