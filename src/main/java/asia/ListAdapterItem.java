package asia;

/**
 * One row of the server list: a server (type 0) or a section separator, 1 for favorites and 2
 * for locations.
 */
public class ListAdapterItem {
    private ServerAsia server;
    private int type;
    private int separatorPos;

    public ListAdapterItem(ServerAsia server) {
        this.server = server;
    }

    public ListAdapterItem(int type) {
        this.type = type;
    }

    public boolean isSeparator() {
        return type == 1 || type == 2;
    }

    public ServerAsia getServer() {
        return server;
    }

    public int getType() {
        return type;
    }

    public void setFavoriteSeparatorPos(int pos) {
        separatorPos = pos;
    }

    public void setLocationSeparatorPos(int pos) {
        separatorPos = pos;
    }
}
