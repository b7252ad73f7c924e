/*
 * Holds the attribute names that parseXML reads from each server element, and the two type values
 * that mark a ServerAsia and decide which section sortAdaperData puts it in.
 */
package asia;

public class ServerXMLAttrTemplate {
    public static final String SERVER_TYPE_FAVORITE = "favorite";
    public static final String SERVER_TYPE_NEW = "new";
    public static final String SERVER_CAPACITY = "capacity";
    public static final String SERVER_CITY = "city";
    public static final String SERVER_COUNTRY = "country";
    public static final String SERVER_ICON = "icon";
    public static final String SERVER_IP = "ip";
    public static final String SERVER_NAME = "name";
    public static final String SERVER_STATUS = "status";
    public static final String SERVER_VISIBLE = "visible";
}
