/*
 * Model of a client account, built empty or from a JSON object whose keys fillWithJsonData maps
 * onto fields; that method can also be called again to refresh an existing instance. Password and
 * lastSuccessfulLogin are set only through setters and feed requiresReAuthentication, which asks
 * for a new login when the password is missing or the last login is over ten seconds old. Changing
 * the first or last name rebuilds fullName.
 */
package br.com.obnera.app.models;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONObject;

public class Client implements Serializable {
    private int id;
    private String firstName;
    private String lastName;
    private String fullName;
    private String publicName;
    private String email;
    private String password;
    private String facebookId;

    private String gender;
    private int ranking;
    private int age;
    private boolean showAge;

    private int commentsTotal;

    /**
     * Created up front so fillWithJsonData can write the photo URLs straight into it; after
     * setMainPhoto(null) that call would throw NullPointerException.
     */
    private ClientPhoto mainPhoto = new ClientPhoto();

    private boolean isClubeDaMensSubscriber;
    private boolean isAuthenticated = false;
    private boolean manualAuthentication = false;

    private Calendar lastSuccessfulLogin;

    /**
     * Sets lastSuccessfulLogin to a fixed moment far in the past (the Calendar month argument is
     * zero-based), so requiresReAuthentication stays true until a real login time is set;
     * milliseconds keep their current value because this set overload leaves them alone.
     */
    public Client() {
        this.lastSuccessfulLogin = Calendar.getInstance();
        lastSuccessfulLogin.set(2000,0,1,0,0,0);
    }

    public Client(JSONObject jsonClient) {
        this();
        fillWithJsonData(jsonClient);
    }

    /**
     * Overwrites every JSON-backed field, using defaults for absent keys; password, the
     * authentication flags and lastSuccessfulLogin are left as they were.
     */
    public void fillWithJsonData(JSONObject jsonClient) {
        this.id = jsonClient.optInt("id", 0);
        this.firstName = jsonClient.optString("nome1", "");
        this.lastName = jsonClient.optString("nome2", "");
        this.fullName = jsonClient.optString("nome","");
        // A name key wins over nome when both are present, e.g. nome "A" with name "B" gives "B";
        // without name, the nome value is kept.
        this.fullName = jsonClient.optString("name", this.fullName);
        // Without nome_publico, the public name is the first name plus the last initial, e.g.
        // "First" and "Last" give "First L."; if either part is empty, it is the empty string.
        this.publicName = jsonClient.optString("nome_publico", (!this.firstName.isEmpty() && !this.lastName.isEmpty() ? (this.firstName + " " + this.lastName.substring(0,1) + ".") : ""));
        this.ranking = jsonClient.optInt("ranking",0);
        this.email = jsonClient.optString("email", "");
        // optBoolean and optString without a default give false and an empty string when the key
        // is absent.
        this.isClubeDaMensSubscriber = jsonClient.optBoolean("is_clube_da_mens_subscriber");
        this.mainPhoto.setUrl70(jsonClient.optString("src_70"));
        this.mainPhoto.setUrl80(jsonClient.optString("src_80"));
        this.mainPhoto.setUrl160(jsonClient.optString("src_160"));
        this.facebookId = jsonClient.optString("facebook","");
        this.gender = jsonClient.optString("gender", "m");
        this.commentsTotal = jsonClient.optInt("commentsTotal", 0);

        this.showAge = jsonClient.optBoolean("exibir_idade", false);
        this.age = jsonClient.optInt("idade", 0);
        // An age of 0, which is also what a missing idade key yields, forces showAge off whatever
        // exibir_idade said.
        if (this.age == 0) {
            showAge = false;
        }
    }

    public boolean requiresReAuthentication() {
        // Compares elapsed milliseconds since lastSuccessfulLogin: with a password set, a login
        // 5000 ms ago gives false and one 12000 ms ago gives true; exactly 10000 ms does not count
        // as expired.
        return (this.password == null || this.password.isEmpty() || (Calendar.getInstance().getTimeInMillis() - this.lastSuccessfulLogin.getTimeInMillis()) > 10000);
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public void setIsAuthenticated(boolean isAuthenticated) {
        this.isAuthenticated = isAuthenticated;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        // fullName is rebuilt from both parts, so an unset part shows as the text null, e.g.
        // setFirstName("A") on an empty Client gives "A null"; publicName is not recomputed.
        this.firstName = firstName;
        this.fullName = this.firstName + " " + this.lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        this.fullName = this.firstName + " " + this.lastName;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Does not split the value back into first and last names, and the next setFirstName or
     * setLastName overwrites it.
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public ClientPhoto getMainPhoto() {
        return mainPhoto;
    }

    public void setMainPhoto(ClientPhoto mainPhoto) {
        this.mainPhoto = mainPhoto;
    }

    public boolean isClubeDaMensSubscriber() {
        return isClubeDaMensSubscriber;
    }

    public void setIsClubeDaMensSubscriber(boolean isClubeDaMensSubscriber) {
        this.isClubeDaMensSubscriber = isClubeDaMensSubscriber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Calendar getLastSuccessfulLogin() {
        return lastSuccessfulLogin;
    }

    public void setLastSuccessfulLogin(Calendar lastSuccessfulLogin) {
        this.lastSuccessfulLogin = lastSuccessfulLogin;
    }

    public boolean isManualAuthentication() {
        return manualAuthentication;
    }

    public void setManualAuthentication(boolean manualAuthentication) {
        this.manualAuthentication = manualAuthentication;
    }

    public String getPublicName() {
        return publicName;
    }

    public void setPublicName(String publicName) {
        this.publicName = publicName;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isShowAge() {
        return showAge;
    }

    public void setShowAge(boolean showAge) {
        this.showAge = showAge;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getCommentsTotal() {
        return commentsTotal;
    }

    public void setCommentsTotal(int commentsTotal) {
        this.commentsTotal = commentsTotal;
    }
}
