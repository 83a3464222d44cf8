package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The PrivoRix User is similar to Customer Object, but with some additional attributes for the
 * purpose of partner use case
 */
public class SpUser {

    // user details
    public Integer userID; // user ID
    public String token; // auth token
    public String email;  // email
    public String firstName; // first name
    public String lastName; // last name
    public String address1; // address line one
    public String address2; // address line two
    public String postCode; // post / zipcode
    public String city; // city of user
    public String state; // state code of user
    public String nationalityCountryCode; // nationality country code
    public String countryCode; // country code
    public String mobile;  // mobile phone number
    public String idNumber; // ID number
    public String occupation; // occupation
    public String referralCode; // referral code
    public String preferredCountryCode; // preferred country
    public Boolean hasID; // whether user has sent ID through
    public Boolean hasTransacted; // whether user has ever done a transfer
    public String dateOfBirth; // user's date of birth
    public String infoMessage; // information message about PrivoRix
    public ArrayList<String> paymentMethods; // user's available payment methods, i.e. who they can pay via
    public ArrayList<PromoCode> promoCodes; // user's available promo codes
    /**
     * Held as an Integer, so any fractional wallet balance cannot be represented.
     */
    public Integer walletBalance; // balance of user's wallet
    public String walletCurrency; // user's wallet currency
    public Boolean walletDepositAvailable; // whether user can deposit into the wallet
    public Boolean verified; // whether user has verified their ID or not
    public Integer loyaltyCount; // user's loyalty count
    public Integer payBillNumber; // user's paybill number
    public Boolean signUpOnly; // whether this user has only signed up
    public Double referralAmount; // amount this user will get if they refer a new user
    public Boolean use3DS2; // will user need 3DS 2 card payment or not
    public Double referralAmountToCountry; // amount friend gets if referred

    /**
     * Non-empty constructor to use when creating object from existing user attributes
     * @param userID User ID
     * @param email User email
     * @param firstName User first name
     * @param lastName User last name
     * @param address1 Address
     * @param address2 Address 2
     * @param city User city
     * @param state User state or district code
     * @param postCode User post code
     * @param nationalityCountryCode Country code of nationality
     * @param countryCode Country code of sender country
     * @param mobile Mobile number incl. country code prefix
     * @param referralCode Referral code
     * @param preferredCountryCode Preferred country
     * @param hasID Whether user has sent ID through yet
     * @param hasTransacted  Whether user has ever done a transfer
     * @param dateOfBirth Date of birth for user
     * @param infoMessage Message containing information about PrivoRix
     * @param promoCodes Promo codes that user can use
     * @param paymentMethods Payment methods user can use to pay via
     * @param walletBalance User's wallet balance
     * @param walletCurrency User's wallet currency
     * @param walletDepositAvailable Whether user can deposit on PrivoRix wallet
     * @param verified Whether user has verified their ID or not
     * @param loyaltyCount Loyalty count
     * @param payBillNumber PayBill number for user
     * @param signUpOnly Whether user has only signed up
     * @param referralAmount Amount user gets for a referral
     * @param use3DS2 Whether 3DS 2 card payment is needed
     * @param referralAmountToCountry Amount friend gets if referred
     */
    public SpUser(Integer userID, String email, String firstName, String lastName, String address1, String address2,
                String city, String state, String postCode, String nationalityCountryCode, String countryCode, String mobile, String referralCode,
                String preferredCountryCode, Boolean hasID, boolean hasTransacted, String dateOfBirth, String infoMessage, ArrayList<PromoCode> promoCodes,
                ArrayList<String> paymentMethods, Integer walletBalance, String walletCurrency, Boolean walletDepositAvailable, Boolean verified, Integer loyaltyCount,
                  Integer payBillNumber, Boolean signUpOnly, double referralAmount, Boolean use3DS2, double referralAmountToCountry)
    {
        // The token is not a parameter and stays null until assigned.
        this.userID = userID;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.postCode = postCode;
        this.nationalityCountryCode = nationalityCountryCode;
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.referralCode = referralCode;
        this.preferredCountryCode = preferredCountryCode;
        this.hasID = hasID;
        this.hasTransacted = hasTransacted;
        this.dateOfBirth = dateOfBirth;
        this.infoMessage = infoMessage;
        this.promoCodes = promoCodes;
        this.paymentMethods = paymentMethods;
        this.walletBalance = walletBalance;
        this.walletCurrency = walletCurrency;
        this.walletDepositAvailable = walletDepositAvailable;
        this.verified = verified;
        this.loyaltyCount = loyaltyCount;
        this.payBillNumber = payBillNumber;
        this.signUpOnly = signUpOnly;
        this.referralAmount = referralAmount;
        this.use3DS2 = use3DS2;
        this.referralAmountToCountry = referralAmountToCountry;
    }

    /**
     * Serialize SpUser object to json string
     * @param user SpUser object
     * @return Json string
     */
    public static String SerializeToJson(SpUser user)
    {
        Gson gson = new Gson();
        // The auth token is included in the output whenever it is set.
        String json = gson.toJson(user);
        return json;
    }

    /**
     * Deserialize SpUser object from Json string
     * @param json Json string
     * @return SpUser object
     */
    public static SpUser DeserializeFromJson(String json)
    {
        Gson gson = new Gson();
        // Missing JSON keys leave the wrapper fields null, so they need null checks before
        // unboxing.
        SpUser user = gson.fromJson(json, SpUser.class);
        return user;
    }
}
