/*
 * Holds the intent extra key and the page addresses that screens put under it when starting
 * WebViewActivity, so every caller agrees on both.
 */
package asia;

public class WebContract {
    public static final String OPEN_LINK_KEY = "OPEN_LINK";
    public static final String REGISTER_LINK = "https://service.example/billing/cart.php";
    public static final String SIGN_UP_LINK = "https://service.example/order";
    public static final String FORGOT_PASSWORD_LINK = "https://service.example/contact/";
    public static final String SUPPORT_LINK = "https://service.example/contact/";
}
