/*
 * Holds the request bodies for logging in (company, username, password) and for checking a user's
 * status against a named database. Each is a non-static inner class whose constructor sets every
 * field.
 */
package com.jalravia.trackerpromobile.Model;

public class LoginRequestDataModel {

    public class LoginRequest {
        String companyName;
        String username;
        String password;

        public LoginRequest(String companyName, String username, String password) {
            this.companyName = companyName;
            this.username = username;
            this.password = password;
        }
    }

    public class CheckStatusRequest {
        String UserName;
        String DatabaseName;

        /**
         * The dbName argument is stored in the DatabaseName field.
         */
        public CheckStatusRequest(String username, String dbName) {
            this.UserName = username;
            this.DatabaseName = dbName;
        }
    }

}
