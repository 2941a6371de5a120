/*
 * Mutable, serializable holder for everything gathered across the checkout steps: delivery and
 * billing addresses and phones, payment mode, stored or new card data, installments and coupon.
 * Callers read and write it through getters and setters. setNewCreditCardExpires is the one setter
 * that also derives other fields, splitting the expiry text into month and year. currentStep
 * records which step the flow is on, and toString gives a multi-line text dump of most fields.
 */
package br.com.obnera.app.models;

import java.io.Serializable;

public class CheckoutInfo implements Serializable {
    /**
     * Steps run 1 to 3; a new instance starts at STEP_FIRST, and setCurrentStep stores any int
     * without checking it against these values.
     */
    public static final int STEP_FIRST = 1;
    public static final int STEP_SECOND = 2;
    public static final int STEP_THIRD = 3;

    private int currentStep = STEP_FIRST;

    private ClientAddress deliveryAddress;
    /**
     * The billing address is kept separately even while billingAddressEqualsDelivery is true;
     * nothing here copies the delivery address into it, so code reading the flag must choose which
     * address to use.
     */
    private ClientAddress billingAddress;
    private String deliveryPhone;
    private String deliveryMobile;
    private String billingPhone;
    private String billingMobile;
    /**
     * Defaults to true, so a fresh instance treats billing as equal to delivery until told
     * otherwise.
     */
    private boolean billingAddressEqualsDelivery = true;

    /**
     * This flag is not printed by toString, and neither are currentStep or the split expiry month
     * and year.
     */
    private boolean isClubeDaMensSubscriber = false;
    private boolean useClubeDaMensCredits = false;
    /**
     * A fresh instance has card payment chosen and the stored-card flag off; the two flags are
     * independent and nothing here keeps them consistent.
     */
    private boolean payWithCreditCard = true;
    private boolean useStoredCreditCard = false;

    /**
     * Stored-card fields start at 0 and empty strings rather than null.
     */
    private int creditCardId = 0;
    /**
     * Card strings start empty so toString can call replaceAll on them directly; callers must not
     * store null through the setters, or toString throws NullPointerException.
     */
    private String creditCardAdyenIdentifier = "";
    private String creditCardCvv = "";
    private String newCreditCardNumber = "";
    private String newCreditCardName = "";
    private String newCreditCardExpires = "";
    /**
     * Start empty and change only through their own setters or through setNewCreditCardExpires
     * when its input contains a slash.
     */
    private String newCreditCardExpiresMonth = "";
    private String newCreditCardExpiresYear = "";
    private String newCreditCardCvv = "";
    private boolean newCreditCardSave = true;
    /**
     * Starts at one installment; the setter accepts any int, including zero or negatives.
     */
    private int installmentsNum = 1;

    /**
     * Empty by default, meaning no coupon text has been entered.
     */
    private String coupon = "";


    /**
     * Unset addresses and phones appear as "null" in the output. Card numbers show only their last
     * four digits and CVVs are masked.
     */
    @Override
    public String toString() {
        // Builds the text by repeated string concatenation, one "Name: value" line per field, each
        // ending in a newline.
        String s = "";
        s += "DeliveryAddress: " + deliveryAddress + "\n";
        s += "BillingAddress: " + billingAddress + "\n";
        s += "DeliveryPhone: " + deliveryPhone + "\n";
        s += "DeliveryMobile: " + deliveryMobile + "\n";
        s += "BillingPhone: " + billingPhone + "\n";
        s += "BillingMobile: " + billingMobile + "\n";
        s += "BillingAddressEqualsDelivery: " + billingAddressEqualsDelivery + "\n";
        s += "UseClubeDaMensCredits: " + useClubeDaMensCredits + "\n";
        s += "PayWithCC: " + payWithCreditCard + "\n";
        s += "UseStoredCC: " + useStoredCreditCard + "\n";
        s += "CreditCardId: " + creditCardId + "\n";
        s += "CreditCardAdyenIdentifier: " + creditCardAdyenIdentifier + "\n";
        // Every character becomes an asterisk, so a three-character CVV prints as *** and only its
        // length stays visible.
        s += "CreditCardCVV: " + creditCardCvv.replaceAll(".", "*") + "\n";
        // The lookahead replaces each character that has at least four more after it, e.g.
        // 1234567890123456 becomes ************3456; a number of four or fewer characters prints
        // unchanged.
        s += "NewCCNum: " + newCreditCardNumber.replaceAll(".(?=.{4})", "*") + "\n";
        s += "NewCCName: " + newCreditCardName + "\n";
        s += "NewCCExp: " + newCreditCardExpires + "\n";
        s += "NewCCCVV: " + newCreditCardCvv.replaceAll(".", "*") + "\n";
        s += "NewCCSave: " + newCreditCardSave + "\n";
        s += "InstallmentsNum: " + installmentsNum + "\n";
        s += "Coupon: " + coupon + "\n";

        return s;
    }

    public ClientAddress getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(ClientAddress deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public ClientAddress getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(ClientAddress billingAddress) {
        this.billingAddress = billingAddress;
    }

    public boolean isBillingAddressEqualsDelivery() {
        return billingAddressEqualsDelivery;
    }

    public void setBillingAddressEqualsDelivery(boolean billingAddressEqualsDelivery) {
        this.billingAddressEqualsDelivery = billingAddressEqualsDelivery;
    }

    public String getDeliveryPhone() {
        return deliveryPhone;
    }

    public void setDeliveryPhone(String deliveryPhone) {
        this.deliveryPhone = deliveryPhone;
    }

    public String getBillingPhone() {
        return billingPhone;
    }

    public void setBillingPhone(String billingPhone) {
        this.billingPhone = billingPhone;
    }

    public String getDeliveryMobile() {
        return deliveryMobile;
    }

    public void setDeliveryMobile(String deliveryMobile) {
        this.deliveryMobile = deliveryMobile;
    }

    public String getBillingMobile() {
        return billingMobile;
    }

    public void setBillingMobile(String billingMobile) {
        this.billingMobile = billingMobile;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public boolean isUseClubeDaMensCredits() {
        return useClubeDaMensCredits;
    }

    public void setUseClubeDaMensCredits(boolean useClubeDaMensCredits) {
        this.useClubeDaMensCredits = useClubeDaMensCredits;
    }

    public boolean isPayWithCreditCard() {
        return payWithCreditCard;
    }

    public void setPayWithCreditCard(boolean payWithCreditCard) {
        this.payWithCreditCard = payWithCreditCard;
    }

    public boolean isUseStoredCreditCard() {
        return useStoredCreditCard;
    }

    public void setUseStoredCreditCard(boolean useStoredCreditCard) {
        this.useStoredCreditCard = useStoredCreditCard;
    }

    public int getCreditCardId() {
        return creditCardId;
    }

    public void setCreditCardId(int creditCardId) {
        this.creditCardId = creditCardId;
    }

    public String getCreditCardCvv() {
        return creditCardCvv;
    }

    public void setCreditCardCvv(String creditCardCvv) {
        this.creditCardCvv = creditCardCvv;
    }

    public int getInstallmentsNum() {
        return installmentsNum;
    }

    public void setInstallmentsNum(int installmentsNum) {
        this.installmentsNum = installmentsNum;
    }

    public String getNewCreditCardNumber() {
        return newCreditCardNumber;
    }

    public void setNewCreditCardNumber(String newCreditCardNumber) {
        this.newCreditCardNumber = newCreditCardNumber;
    }

    public String getNewCreditCardName() {
        return newCreditCardName;
    }

    public void setNewCreditCardName(String newCreditCardName) {
        this.newCreditCardName = newCreditCardName;
    }

    public String getNewCreditCardExpires() {
        return newCreditCardExpires;
    }

    /**
     * Expects a non-null string, since contains is called on it.
     */
    public void setNewCreditCardExpires(String expires) {
        this.newCreditCardExpires = expires;
        // Month and year are derived only when a slash is present, e.g. "07/29" gives month "07"
        // and year "29", and "07/" gives an empty year; without one they keep their previous values.
        if (expires.contains("/")) {
            // The -1 limit keeps a trailing empty piece so strings[1] exists for "07/"; with extra
            // slashes, as in "07/29/1", the pieces after the second are ignored.
            String[] strings = expires.split("/", -1);
            this.newCreditCardExpiresMonth = strings[0];
            this.newCreditCardExpiresYear = strings[1];
        }
    }

    public String getNewCreditCardCvv() {
        return newCreditCardCvv;
    }

    public void setNewCreditCardCvv(String newCreditCardCvv) {
        this.newCreditCardCvv = newCreditCardCvv;
    }

    public boolean isClubeDaMensSubscriber() {
        return isClubeDaMensSubscriber;
    }

    public void setIsClubeDaMensSubscriber(boolean isClubeDaMensSubscriber) {
        this.isClubeDaMensSubscriber = isClubeDaMensSubscriber;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public boolean isNewCreditCardSave() {
        return newCreditCardSave;
    }

    public void setNewCreditCardSave(boolean newCreditCardSave) {
        this.newCreditCardSave = newCreditCardSave;
    }

    public String getCreditCardAdyenIdentifier() {
        return creditCardAdyenIdentifier;
    }

    public void setCreditCardAdyenIdentifier(String creditCardAdyenIdentifier) {
        this.creditCardAdyenIdentifier = creditCardAdyenIdentifier;
    }

    public String getNewCreditCardExpiresMonth() {
        return newCreditCardExpiresMonth;
    }

    /**
     * Setting the month directly does not change newCreditCardExpires, and the next
     * setNewCreditCardExpires containing a slash overwrites it.
     */
    public void setNewCreditCardExpiresMonth(String newCreditCardExpiresMonth) {
        this.newCreditCardExpiresMonth = newCreditCardExpiresMonth;
    }

    public String getNewCreditCardExpiresYear() {
        return newCreditCardExpiresYear;
    }

    /**
     * Like the month, this is overwritten by the next slash-containing setNewCreditCardExpires and
     * does not update the combined expiry text.
     */
    public void setNewCreditCardExpiresYear(String newCreditCardExpiresYear) {
        this.newCreditCardExpiresYear = newCreditCardExpiresYear;
    }
}
