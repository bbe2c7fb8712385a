/*
 * Holds a user's full name, email and password for registration, each set once by the constructor
 * and read back through its getter.
 */
package com.dornevia.whitebox.core;

/**
 * The user's registration data for the web service
 */
public class UserData {

    private final String fullName;
    private final String email;
    private final String password;

    public UserData(String fullName, String email, String password) {
        this.fullName = fullName;
        this.email = email;
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
