/*
 * Holds one server's fields from the feed. Only city, country, IP, name and type can be read back;
 * capacity, icon, status and visible are set but never read here.
 */
package asia;

/**
 * One server of the feed, as ServerListController.parseXML fills it. The type is
 * ServerXMLAttrTemplate.SERVER_TYPE_NEW or SERVER_TYPE_FAVORITE.
 */
public class ServerAsia {
    private int capacity;
    private String city;
    private String country;
    private String icon;
    /**
     * Acts as the server's identity. ServerListAdapter marks a row connected where this equals its
     * connected IP, and the favorites preferences are keyed by it.
     */
    private String ip;
    private String serverName;
    private int status;
    private int visible;
    private String type;

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
