package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;

import java.util.Date;

/**
 * User popup configuration class, used to configure who to show user popups too and how often
 * to avoid swarming user with popups
 */
public class PopupsConfig {
    public Boolean Invite; // invite popup
    public Boolean Rate; // rate popup
    public Boolean Verify; // verify popup
    public Boolean InviteSignUp; // Invite from sign up popup
    public Boolean InstaSend; // Insta send popup
    /**
     * Gson writes the Date in its default locale-dependent format, so JSON written on one device
     * may not parse on another.
     */
    public Date LastPopup; // Last time popup was shown
    public Boolean InviteExpats; // Invite expats to sign up popup
    public enum PopupType {Invite, Rate, Verify, InviteSignUp, InstaSend, InviteExpats} // Popup types

    /**
     * Constructor
     */
    public PopupsConfig() {
        Invite = false;
        Rate = false;
        Verify = false;
        InviteSignUp = false;
        InstaSend = false;
        LastPopup = null;
        InviteExpats = false;
    }

    /**
     * Serialize PopupsConfig object to Json string
     * @param popupsConfig PopupsConfig object
     * @return String
     */
    public static String SerializeToJson(PopupsConfig popupsConfig) {
        Gson gson = new Gson();
        String json = gson.toJson(popupsConfig);
        return json;
    }

    /**
     * Create PopupsConfig object from Json string
     * @param json Json string
     * @return PopupsConfig object
     */
    public static PopupsConfig DeserializeFromJson(String json) {
        try {
            Gson gson = new Gson();
            // Fields missing from the JSON are left null, not false, because Gson does not run
            // this constructor; it fills the object by reflection.
            PopupsConfig popupsConfig = gson.fromJson(json, PopupsConfig.class);
            return popupsConfig;
        } catch (Exception e) {
            // return a default config if failed
            return new PopupsConfig();
        }
    }
}
