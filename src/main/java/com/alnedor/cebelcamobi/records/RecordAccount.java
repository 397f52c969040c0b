package com.alnedor.cebelcamobi.records;

/**
 * The sign-in data typed on the account screen. Nothing is stored or validated here.
 */
public class RecordAccount {

    public RecordAccount(String email, String password, int status) {
        this.email = email;
        this.password = password;
        this.status = status;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    String email;
    String password;
    int status;

}
