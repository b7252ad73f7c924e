/*
 * Receives the server and adapter position of a clicked server row or its favorite toggle.
 */
package asia;

public interface ServerListClickListener {
    void onFavoriteClick(ServerAsia server, int position);

    void onConnectionClick(ServerAsia server, int position);
}
