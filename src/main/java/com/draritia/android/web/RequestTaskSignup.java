/*
 * Registers a new account by posting the email, password and current session token to the signup
 * endpoint, then reads the JSON reply. Unless the password is the socialLogin marker,
 * validateAccount runs first and throws on a failed reply, so validateToken only sees successful
 * signups. Together they set the global account type to free, store any returned favourites and
 * replace the inherited tokenValue with the new token.
 */
package com.draritia.android.web;

import com.draritia.android.adapters.FavouritesAdapter;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.UserInitException;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Request to send HTTP POST request for sign up
 * 
 * 
 */
public class RequestTaskSignup  extends RequestTaskBase {

    private static final String REQ_API_KEY_SIGNUP = "app_signup";

    private static final String VALUE_TOKEN = "token";
    private static final String VALUE_SUCCESS = "success";
    private static final String VALUE_ERROR = "error";
    private static final String VALUE_FAVORITES = "favorites";

    private String email;
    private String password;

    public RequestTaskSignup(IRequestCallbackSimple callback, String email, String password) {
        super(KEY_SIGNUP, callback);
        this.email = email;
        this.password = password;
    }

    @Override
    public String doBackgroundWork(String... args) throws Exception {

        String workingUrl;
        String responseString;

        workingUrl = "https://staging.example/APIv1/"
                + REQ_API_KEY_SIGNUP;
        // Email and password are URL-encoded, while tokenValue comes from the inherited field and
        // is appended without encoding.
        String postData = "email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&token=" + tokenValue;
        responseString = doPostSimple(workingUrl, postData);
        // For the marker password socialLogin the reply is returned unchecked, leaving the account
        // type, favourites and token untouched.
        if(!password.equals("socialLogin")){
            // validateAccount either returns true or throws, so a failed signup surfaces as a
            // UserInitException rather than falling through to the raw reply.
            if (validateAccount(responseString)) {
                return validateToken(responseString);
            }
        }
        return responseString;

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
        Logger.debug("LOG", "Account Signup data received");
        JSONObject jsonObject = new JSONObject(responseString);
        // A missing or false success flag counts as failure; otherwise the account becomes free.
        if (jsonObject.isNull(VALUE_SUCCESS) || !jsonObject.getBoolean(VALUE_SUCCESS)) {
            throw new UserInitException(jsonObject.getString(VALUE_ERROR));
        } else {
            AppConstants.USER_ACCOUNT_TYPE = AppConstants.AccountTypeEnum.AT_FREE;
            if (!jsonObject.isNull(VALUE_FAVORITES)) {
                FavouritesAdapter.setAccountFavorites(jsonObject
                        .getJSONArray(VALUE_FAVORITES));
            }

            return true;
        }
    }

    private String validateToken(String responseString) throws Exception {
        // Clearing first means that when the reply has no token, tokenValue is left null as the
        // exception propagates, never the token that was sent.
        this.tokenValue = null;
        JSONObject jsonObject = new JSONObject(responseString);
        if (jsonObject.isNull(VALUE_TOKEN)) {
            throw new UserInitException("100 - Token parameter not found");
        } else {
            this.tokenValue = jsonObject.getString(VALUE_TOKEN);
            return responseString;
        }
    }

}
