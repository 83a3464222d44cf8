package com.privorix.PrivoRix.SpObjects;

import com.google.gson.Gson;

/**
 * The Send Object is used to default transfer functional of the main consumer app to match the last completed transaction
 * shown in the user's transaction history. It it meant to just default values, as the user is expected to choose
 * their own values.
 *
 * Note: this is not an object mapping one-to-one with the PrivoRix API, but an aggregate one
 *
 */
public class SendObject {
    // used to represent delivery tier
    public enum SelectTime   {Nout, Instant, ThreeDay}
    // used to represent the actual delivery method
    public enum SelectDelivery {Nout, Bank, MobileMoney, UtilityBill, Airtime, Wallet, WeChat, Paytm, BankSpecial, BankWelcome, Alipay, CashPickup}
    // used of the actual payment method
    public enum SelectPayment  {Nout, Card, Sofort, Mobile, Bank, Wallet, PayBill, WeChat, Orange}

    public SelectTime time = SelectTime.Nout; // time spinner tier
    public SelectDelivery delivery = SelectDelivery.Nout; // delivery spinner method within tier
    public SelectPayment payment = SelectPayment.Nout; // payment spinner method within tier
    /**
     * The amount defaults to 1, not 0, so a fresh object does not carry a zero send amount.
     */
    public double amount = 1; // amount to send
    public double airtimeAmount = 0; // numeric amount of airtime
    public String sourceCurrency = ""; // source currency code
    public String destCurrency = ""; // destination currency code
    /**
     * Country is serialised as a nested object along with the rest.
     */
    public Country destCountry = null; // destination country
    public int recipientID = 0; // id of recipient
    public int cardID = 0; // id of card
    public PayBillBusiness payBillDetails = new PayBillBusiness(); // pay bill details
    /**
     * This flag does not affect the payment code. Only withdrawFromPrivoRixWallet changes what the
     * Wallet payment maps to.
     */
    public boolean withdrawFromAltWallet = false; // whether user has sufficient funds in wallet to withdraw amount from (used for alt currency payments)
    public boolean withdrawFromPrivoRixWallet = false; // whether user has sufficient funds in PrivoRix wallet to withdraw amount from
    public Details details = new Details(); // transaction details

    // Embedded class for pay bill details
    public class PayBillBusiness {
        public String businessName = ""; // business name
        public String businessNumber = ""; // business number
        public String accountNumber = ""; // account number
        public String reference = ""; // reference
    }

    // Embedded class for transaction details
    public class Details {
        public double exchangeRate = 0; // exchange rate
        public double fee = 0; // processing fee
        public String promoCode = ""; // promo code
        public String transferReason = ""; // transfer reason
        public String occupation = ""; // occupation
    }

    /**
     * Convert delivery variable to delivery method string
     * @return String
     */
    public String GetDeliveryMethodString()
    {
        // Nout, Wallet and any unmapped value give an empty string.
        return Delivery.Get(delivery);
    }


    /**
     * Convert SendObject.payment enum to string
     * @return String
     */
    public String GetPaymentMethodString()
    {
        // With the Wallet payment, the wallet flag picks WSW over WAL.
        return Payment.Get(payment, withdrawFromPrivoRixWallet);
    }


    /**
     * Serialize SendObject object to json string
     * @param sendObject SendObject object
     * @return String
     */
    public static String SerializeToJson(SendObject sendObject)
    {
        Gson gson = new Gson();
        String json = gson.toJson(sendObject);
        return json;
    }

    /**
     * Create SendObject object based on json
     * @param json Json string
     * @return SendObject object
     */
    public static SendObject DeserializeFromJson(String json)
    {
        Gson gson = new Gson();
        // Field initialisers are not guaranteed to run when Gson builds the object, so missing
        // keys can leave the nested objects null.
        SendObject sendObject = gson.fromJson(json, SendObject.class);
        return sendObject;
    }

    /**
     * Returns true or false whether this SendObject transaction is a PayBill transaction
     * every PayBill transaction will have a delivery method of UtilityBill, so this simply checks if delivery object of this object is of that type
     * @return Boolean
     */
    public boolean IsPayBillTransaction() {
        // Only the delivery method decides this; the payment value is not consulted.
        return delivery == SelectDelivery.UtilityBill;
    }

    /**
     * Convert delivery variable to delivery method string
     */
    public static class Delivery {
        // delivery method codes
        private static final String Bank = "BANK";
        private static final String CashPickup = "CASH";
        private static final String MobileMoney = "MOB";
        private static final String Airtime = "AIR";
        private static final String UtilityBill = "UTI";
        private static final String WeChat = "WEC";
        private static final String Paytm = "PTM";
        private static final String BankSpecial = "BKSP";
        private static final String BankWelcome = "BKWL";
        private static final String Alipay = "ALI";

        /**
         * Convert SendObject.delivery enum to string
         * @param selectDelivery SelectDelivery enum
         * @return String
         */
        public static String Get(SelectDelivery selectDelivery)
        {
            String delivery = "";
            // Switching on a null enum throws NullPointerException. Nout and Wallet fall to
            // default and return an empty string.
            switch(selectDelivery) {
                case Bank:
                    delivery = Bank;
                    break;
                case CashPickup:
                    delivery = CashPickup;
                    break;
                case MobileMoney:
                    delivery = MobileMoney;
                    break;
                case Airtime:
                    delivery = Airtime;
                    break;
                case UtilityBill:
                    delivery = UtilityBill;
                    break;
                case WeChat:
                    delivery = WeChat;
                    break;
                case Paytm:
                    delivery = Paytm;
                    break;
                case BankSpecial:
                    delivery = BankSpecial;
                    break;
                case BankWelcome:
                    delivery = BankWelcome;
                    break;
                case Alipay:
                    delivery = Alipay;
                    break;
                default:
                    break;
            }
            return delivery;
        }


        /**
         * Convert delivery method string to SendObject.delivery enum
         * @param deliveryMethod String delivery method
         * @return SelectDelivery enum
         */
        public static SelectDelivery Get(String deliveryMethod)
        {
            SelectDelivery delivery = SelectDelivery.Nout;
            // A null string throws NullPointerException. Matching is exact and case-sensitive, so
            // for example "bank" gives Nout.
            switch(deliveryMethod) {
                case Bank:
                    delivery = SelectDelivery.Bank;
                    break;
                case CashPickup:
                    delivery = SelectDelivery.CashPickup;
                    break;
                case MobileMoney:
                    delivery = SelectDelivery.MobileMoney;
                    break;
                case Airtime:
                    delivery = SelectDelivery.Airtime;
                    break;
                case UtilityBill:
                    delivery = SelectDelivery.UtilityBill;
                    break;
                case WeChat:
                    delivery = SelectDelivery.WeChat;
                    break;
                case Paytm:
                    delivery = SelectDelivery.Paytm;
                    break;
                case BankSpecial:
                    delivery = SelectDelivery.BankSpecial;
                    break;
                case BankWelcome:
                    delivery = SelectDelivery.BankWelcome;
                    break;
                case Alipay:
                    delivery = SelectDelivery.Alipay;
                    break;
                default:
                    break;
            }
            return delivery;
        }
    }

    /**
     * Convert payment enum to string
     */
    public static class Payment {
        // payment method codes
        private static final String Card = "CARD";
        private static final String Sofort = "SOFORT";
        private static final String Bank = "BANK";
        private static final String Wallet = "WAL";
        private static final String WithdrawPrivoRixWallet = "WSW";
        private static final String PayBill = "HOPB";
        private static final String WeChat = "WEC";
        private static final String Mobile = "MOB";
        private static final String Orange = "ORA";

        /**
         * Convert SendObject.payment enum to string
         * @param selectPayment SendObject.payment enum
         * @return String
         */
        public static String Get(SelectPayment selectPayment, boolean withdrawFromPrivoRixWallet) // pass withdrawFromWallet equal to true if user is withdrawing part or full sending amount from PrivoRix Wallet balance
        {
            String payment = "";
            switch(selectPayment) {
                case Bank:
                    payment = Bank;
                    break;
                case Card:
                    payment = Card;
                    break;
                case Sofort:
                    payment = Sofort;
                    break;
                case Mobile:
                    payment = Mobile;
                    break;
                case Wallet:
                    // Wallet is the only case where the flag matters: with it set, the code is
                    // WSW, otherwise WAL.
                    if (withdrawFromPrivoRixWallet)
                        payment = WithdrawPrivoRixWallet;
                    else
                        payment = Wallet;
                    break;
                case PayBill:
                    payment = PayBill;
                    break;
                case WeChat:
                    payment = WeChat;
                    break;
                case Orange:
                    payment = Orange;
                    break;
                default:
                    break;
            }
            return payment;
        }

        /**
         * Convert payment method string to SendObject.payment enum
         * @param paymentMethod String payment method
         * @return SelectPayment enum
         */
        public static SelectPayment Get(String paymentMethod) {
            SelectPayment payment = SelectPayment.Nout;
            // Both WAL and WSW map back to Wallet, so the flag is lost on the way back and must be
            // restored separately. A null string throws.
            switch (paymentMethod) {
                case Bank:
                    payment = SelectPayment.Bank;
                    break;
                case Card:
                    payment = SelectPayment.Card;
                    break;
                case Sofort:
                    payment = SelectPayment.Sofort;
                    break;
                case Mobile:
                    payment = SelectPayment.Mobile;
                    break;
                case Wallet:
                    payment = SelectPayment.Wallet;
                    break;
                case WithdrawPrivoRixWallet:
                    payment = SelectPayment.Wallet;
                    break;
                case PayBill:
                    payment = SelectPayment.PayBill;
                    break;
                case WeChat:
                    payment = SelectPayment.WeChat;
                    break;
                case Orange:
                    payment = SelectPayment.Orange;
                    break;
                default:
                    break;
            }
            return payment;
        }
    }
}
