package com.draritia.android.web;

import com.draritia.android.adapters.FavouritesAdapter;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.TokenException;
import com.draritia.android.utils.UserInitException;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Request to send HTTP POST request to start guest user session
 * 
 * 
 */
public class RequestTaskGuestInit extends RequestTaskBase {

    private static final String REQ_API_KEY_USER = "guest_init";
    private static final String REQ_API_KEY_AUTH = "auth";

    private static final String VALUE_TOKEN = "token";
    private static final String VALUE_SUCCESS = "success";
    private static final String VALUE_ERROR = "error";
    private static final String VALUE_ACCOUNT_TYPE = "account_type";
    private static final String VALUE_FAVORITES = "favorites";

    private String email;
    private String password;

    public RequestTaskGuestInit(IRequestCallbackSimple callback, String email, String
            password) {
        super(KEY_GUEST_INIT, callback);
        this.email = email;
        this.password = password;
    }

    @Override
    public String doBackgroundWork(String... args) throws Exception {

        String responseString;
        String workingUrl;

        // check user name & password if they are entered
        if (!StringUtils.isEmpty(email) && !StringUtils.isEmpty(password)) {
            workingUrl = "https://accounts.example/APIv1/" + REQ_API_KEY_AUTH;
            String postData = "u=" + URLEncoder.encode(email, "UTF-8") + "&p=" + URLEncoder.encode(password, "UTF-8") + "&r=false";
            responseString = doPostSimple(workingUrl, postData);
            // Credentials are tried only when both are non-empty. validateAccount either returns
            // true or throws, so a rejected login ends the task with an exception and never falls
            // back to a guest session.
            if (validateAccount(responseString)) {
                validateToken(responseString);
                return responseString;
            }
        }

        // init guest user
        workingUrl = "https://accounts.example/APIv1/" + REQ_API_KEY_USER;
        responseString = doPostSimple(workingUrl, null);

        // A guest session always has no linked account, and this overwrites any account type left
        // over from an earlier login.
        AppConstants.USER_ACCOUNT_TYPE = AppConstants.AccountTypeEnum.AT_NOT_LINKED;
        return validateToken(responseString);

    }

    /**
     * Check if account data is valid
     *
     * @param responseString response string
     * @return true if no error retrieved
     *
     * @throws Exception JSON exception if error occurred
     * @see org.json.JSONException
     * @see org.json.JSONTokener
     */
    private boolean validateAccount(String responseString) throws Exception {
        Logger.debug("LOG", "Account data received");
        JSONObject jsonObject = new JSONObject(responseString);
        if (jsonObject.isNull(VALUE_SUCCESS) || !jsonObject.getBoolean(VALUE_SUCCESS)) {
            // A missing or false success flag aborts with the server's error text. getString
            // throws JSONException if error is absent as well.
            throw new UserInitException(jsonObject.getString(VALUE_ERROR));
        }
        String accountTypeCode = jsonObject.getString(VALUE_ACCOUNT_TYPE);
        AppConstants.AccountTypeEnum accountType = AppConstants.AccountTypeEnum.findByCode(accountTypeCode);
        // An unknown account type code aborts before USER_ACCOUNT_TYPE is changed, so the previous
        // type stays in place.
        if (accountType == null) {
            throw new UserInitException("Unknown account type " + accountTypeCode);
        }
        AppConstants.USER_ACCOUNT_TYPE = accountType;
        // Favourites are optional. When they are absent, the adapter's current list is not
        // touched.
        if (!jsonObject.isNull(VALUE_FAVORITES)) {
            FavouritesAdapter.setAccountFavorites(jsonObject
                    .getJSONArray(VALUE_FAVORITES));
        }

        return true;
    }

    /**
     * Check if token string is valid
     *
     * @param responseString response string
     * @return the response string if a token was retrieved
     *
     * @throws Exception JSON exception if error occurred
     * @see org.json.JSONException
     * @see org.json.JSONTokener
     */
    private String validateToken(String responseString) throws Exception {
        Logger.debug("LOG", "Logon data received");
        // The token is cleared before parsing so that a response without one, or one that fails to
        // parse, leaves tokenValue null when the exception is thrown.
        this.tokenValue = null;
        JSONObject jsonObject = new JSONObject(responseString);
        if (jsonObject.isNull(VALUE_TOKEN)) {
            throw new TokenException("Can't connect to the server, please try again later");
        }
        this.tokenValue = jsonObject.getString(VALUE_TOKEN);
        return responseString;
    }


}
