/*
 * Builds the whole login page as one HTML string from a single template: the plain form, or the
 * same form with an error paragraph above it and the last username filled back in. The error text
 * and username are HTML-escaped before they reach the template, which inserts its arguments raw.
 */
package cn.sharesdk.instapaper;

import android.content.Context;
import android.text.TextUtils;

/** Builds the local login page. Its GET form submits ID_SIGN, u and p, which
 * InstapaperAuthorizeClient picks up. */
public class AuthorizePageBuilder {

    public static String getLoginPage(Context context) {
        return page("", "");
    }

    /** The login page again, with the error text (or the status when there is none) above the
     * form and the username kept. */
    public static String getLoginPageWithError(Context context, int status, String error, String username) {
        // A null error falls back to the status, e.g. status 401 gives "Login failed (status 401):
        // check the username and password", which is the text the tests look for.
        String message = error != null ? error : "Login failed (status " + status + "): check the username and password";
        return page("<p class=\"error\" style=\"color:#c00\">" + TextUtils.htmlEncode(message) + "</p>",
                username == null ? "" : TextUtils.htmlEncode(username));
    }

    private static String page(String message, String username) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + "<h3>Instapaper</h3>" + message
                + "<form action=\"instapaper://login/\" method=\"get\">"
                + "<input type=\"hidden\" name=\"ID_SIGN\" value=\"OWELJSFPWECSFEW\">"
                + "<p><input type=\"text\" name=\"u\" value=\"" + username + "\" placeholder=\"Email or username\"></p>"
                + "<p><input type=\"password\" name=\"p\" placeholder=\"Password\"></p>"
                + "<p><input type=\"submit\" value=\"Log in\"></p>"
                + "</form></body></html>";
    }
}
