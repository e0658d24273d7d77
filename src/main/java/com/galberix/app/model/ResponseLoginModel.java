/*
 * Extends the shared status fields with the token and a nested profile that Gson fills from the
 * login reply. The profile holds the mobile, email and username exactly as read from the JSON.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Login reply: the base status plus the "authToken" and the "userProfile" of the user.
 */
public class ResponseLoginModel extends ResponseMetaOye {

    @SerializedName("authToken")
    private String authToken;

    /**
     * Null when the reply has no "userProfile" object.
     */
    @SerializedName("userProfile")
    private UserProfile userProfile;

    public String getAuthToken() {
        return authToken;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public static class UserProfile {

        @SerializedName("mobile")
        private String mobile;

        @SerializedName("email")
        private String email;

        @SerializedName("username")
        private String username;

        public String getMobile() {
            return mobile;
        }

        public String getEmail() {
            return email;
        }

        public String getUsername() {
            return username;
        }
    }
}
