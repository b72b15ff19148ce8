/*
 * Holds one profile record that Gson reads from and writes to JSON, binding each field to a
 * capitalised key such as ProfileID through @SerializedName. Every value stays as the JSON gives
 * it. Dates, age, assignees and contacts remain strings, and type, sponsor and gender remain ints
 * with no checks. Nothing is derived from other fields: age is not computed from the birth and
 * death dates, and counts are not recounted. Gson sets fields directly, so the setters serve only
 * app code. The class implements Serializable so an instance can be handed on as a serialized
 * object.
 */
package com.my.eternity.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Profile implements Serializable {
    /**
     * Identifier string from the ProfileID key. It is null when the key is missing, because there
     * is no initialiser.
     */
    @Expose
    @SerializedName("ProfileID")
    private String profileID;

    /**
     * The same JSON key name, LinkID, is used by Voucher and VoucherLink.
     */
    @Expose
    @SerializedName("LinkID")
    private String linkID;

    @Expose
    @SerializedName("ProfileRegion")
    private String profileRegion;

    /**
     * Coded int with no range check, and 0 when the key is missing. Its values are not interpreted
     * anywhere in this class.
     */
    @Expose
    @SerializedName("ProfileType")
    private int profileType;

    /**
     * False when the ProfilePrivate key is missing, the Java default for boolean.
     */
    @Expose
    @SerializedName("ProfilePrivate")
    private boolean profilePrivate;

    /**
     * Int with no range check, and 0 when absent.
     */
    @Expose
    @SerializedName("ProfileSponsor")
    private int profileSponsor;

    @Expose
    @SerializedName("ProfileFullName")
    private String profileFullName;

    /**
     * Coded int with no validation, and 0 when the key is missing.
     */
    @Expose
    @SerializedName("ProfileGender")
    private int profileGender;

    @Expose
    @SerializedName("ProfileLifeMotto")
    private String profileLifeMotto;

    @Expose
    @SerializedName("ProfileIntroduction")
    private String profileIntroduction;

    @Expose
    @SerializedName("ProfileReligion")
    private String profileReligion;

    /**
     * Stored as a plain string; nothing here loads or checks what it refers to.
     */
    @Expose
    @SerializedName("ProfilePhoto")
    private String profilePhoto;

    @Expose
    @SerializedName("ProfileBirthLocation")
    private String profileBirthLocation;

    /**
     * Raw date text from the JSON. It is not parsed, so any format the server sends is kept as is.
     */
    @Expose
    @SerializedName("ProfileBirthDate")
    private String profileBirthDate;

    @Expose
    @SerializedName("ProfileDeathLocation")
    private String profileDeathLocation;

    /**
     * Raw date text like the birth date; it stays null when the key is missing.
     */
    @Expose
    @SerializedName("ProfileDeathDate")
    private String profileDeathDate;

    /**
     * Free string; nothing in this class restricts its values.
     */
    @Expose
    @SerializedName("ProfileTimelineStyle")
    private String profileTimelineStyle;

    @Expose
    @SerializedName("ProfileReverenceType")
    private String profileReverenceType;

    /**
     * Taken from the server as is and never recounted here. It is 0 when missing, and the setter
     * accepts any int, including negatives.
     */
    @Expose
    @SerializedName("ProfileFollowerCount")
    private int profileFollowerCount;

    /**
     * Same as the follower count: a server value, 0 when missing, with no bound check in the
     * setter.
     */
    @Expose
    @SerializedName("ProfileReverenceCount")
    private int profileReverenceCount;

    @Expose
    @SerializedName("ProfileCountry")
    private String profileCountry;

    @Expose
    @SerializedName("ProfileLifeCycle")
    private String profileLifeCycle;

    /**
     * One string as sent in the JSON. Any list inside it is not split in this class.
     */
    @Expose
    @SerializedName("ProfileAssignees")
    private String profileAssignees;

    /**
     * Kept as a single string, like the assignees.
     */
    @Expose
    @SerializedName("ProfileContacts")
    private String profileContacts;

    @Expose
    @SerializedName("ProfileLastPost")
    private String profileLastPost;

    /**
     * A string, not a number, and set only from the JSON or the setter. It is never derived from
     * the birth or death date.
     */
    @Expose
    @SerializedName("ProfileAge")
    private String profileAge;

    /**
     * Gson binds the field name, so the JSON key is IsFollowed even though the accessors are
     * isFollowed and setFollowed.
     */
    @Expose
    @SerializedName("IsFollowed")
    private boolean isFollowed;

    /**
     * Bound to the IsMyProfile key. The accessors drop the "is" prefix from the setter name.
     */
    @Expose
    @SerializedName("IsMyProfile")
    private boolean isMyProfile;

    /**
     * Bound to the HasParent key. Its getter is named hasParent rather than isHasParent, so tools
     * that look for bean-style getters will not find it.
     */
    @Expose
    @SerializedName("HasParent")
    private boolean hasParent;

    /**
     * A string from the NewEvent key. This class gives it no further structure.
     */
    @Expose
    @SerializedName("NewEvent")
    private String newEvent;

    public String getProfileID() {
        return profileID;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }

    public String getLinkID() {
        return linkID;
    }

    public void setLinkID(String linkID) {
        this.linkID = linkID;
    }

    public String getProfileRegion() {
        return profileRegion;
    }

    public void setProfileRegion(String profileRegion) {
        this.profileRegion = profileRegion;
    }

    public int getProfileType() {
        return profileType;
    }

    public void setProfileType(int profileType) {
        this.profileType = profileType;
    }

    public boolean isProfilePrivate() {
        return profilePrivate;
    }

    public void setProfilePrivate(boolean profilePrivate) {
        this.profilePrivate = profilePrivate;
    }

    public int getProfileSponsor() {
        return profileSponsor;
    }

    public void setProfileSponsor(int profileSponsor) {
        this.profileSponsor = profileSponsor;
    }

    public String getProfileFullName() {
        return profileFullName;
    }

    public void setProfileFullName(String profileFullName) {
        this.profileFullName = profileFullName;
    }

    public int getProfileGender() {
        return profileGender;
    }

    public void setProfileGender(int profileGender) {
        this.profileGender = profileGender;
    }

    public String getProfileLifeMotto() {
        return profileLifeMotto;
    }

    public void setProfileLifeMotto(String profileLifeMotto) {
        this.profileLifeMotto = profileLifeMotto;
    }

    public String getProfileIntroduction() {
        return profileIntroduction;
    }

    public void setProfileIntroduction(String profileIntroduction) {
        this.profileIntroduction = profileIntroduction;
    }

    public String getProfileReligion() {
        return profileReligion;
    }

    public void setProfileReligion(String profileReligion) {
        this.profileReligion = profileReligion;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public String getProfileBirthLocation() {
        return profileBirthLocation;
    }

    public void setProfileBirthLocation(String profileBirthLocation) {
        this.profileBirthLocation = profileBirthLocation;
    }

    public String getProfileBirthDate() {
        return profileBirthDate;
    }

    public void setProfileBirthDate(String profileBirthDate) {
        this.profileBirthDate = profileBirthDate;
    }

    public String getProfileDeathLocation() {
        return profileDeathLocation;
    }

    public void setProfileDeathLocation(String profileDeathLocation) {
        this.profileDeathLocation = profileDeathLocation;
    }

    public String getProfileDeathDate() {
        return profileDeathDate;
    }

    public void setProfileDeathDate(String profileDeathDate) {
        this.profileDeathDate = profileDeathDate;
    }

    public String getProfileTimelineStyle() {
        return profileTimelineStyle;
    }

    public void setProfileTimelineStyle(String profileTimelineStyle) {
        this.profileTimelineStyle = profileTimelineStyle;
    }

    public String getProfileReverenceType() {
        return profileReverenceType;
    }

    public void setProfileReverenceType(String profileReverenceType) {
        this.profileReverenceType = profileReverenceType;
    }

    public int getProfileFollowerCount() {
        return profileFollowerCount;
    }

    public void setProfileFollowerCount(int profileFollowerCount) {
        this.profileFollowerCount = profileFollowerCount;
    }

    public int getProfileReverenceCount() {
        return profileReverenceCount;
    }

    public void setProfileReverenceCount(int profileReverenceCount) {
        this.profileReverenceCount = profileReverenceCount;
    }

    public String getProfileCountry() {
        return profileCountry;
    }

    public void setProfileCountry(String profileCountry) {
        this.profileCountry = profileCountry;
    }

    public String getProfileLifeCycle() {
        return profileLifeCycle;
    }

    public void setProfileLifeCycle(String profileLifeCycle) {
        this.profileLifeCycle = profileLifeCycle;
    }

    public String getProfileAssignees() {
        return profileAssignees;
    }

    public void setProfileAssignees(String profileAssignees) {
        this.profileAssignees = profileAssignees;
    }

    public String getProfileContacts() {
        return profileContacts;
    }

    public void setProfileContacts(String profileContacts) {
        this.profileContacts = profileContacts;
    }

    public String getProfileLastPost() {
        return profileLastPost;
    }

    public void setProfileLastPost(String profileLastPost) {
        this.profileLastPost = profileLastPost;
    }

    public String getProfileAge() {
        return profileAge;
    }

    public void setProfileAge(String profileAge) {
        this.profileAge = profileAge;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public void setFollowed(boolean isFollowed) {
        this.isFollowed = isFollowed;
    }

    public boolean isMyProfile() {
        return isMyProfile;
    }

    public void setMyProfile(boolean isMyProfile) {
        this.isMyProfile = isMyProfile;
    }

    /**
     * Uses the field's own name rather than a get or is prefix, so callers must call hasParent()
     * directly.
     */
    public boolean hasParent() {
        return hasParent;
    }

    public void setHasParent(boolean hasParent) {
        this.hasParent = hasParent;
    }

    public String getNewEvent() {
        return newEvent;
    }

    public void setNewEvent(String newEvent) {
        this.newEvent = newEvent;
    }

    @Override
    public String toString() {
        // Prints every field, with profileAge placed after the birth date rather than in
        // declaration order.
        return "Profile [profileID=" + profileID + ", linkID=" + linkID + ", profileRegion=" + profileRegion + ", profileType=" + profileType
                + ", profilePrivate=" + profilePrivate + ", profileSponsor=" + profileSponsor + ", profileFullName=" + profileFullName
                + ", profileGender=" + profileGender + ", profileLifeMotto=" + profileLifeMotto + ", profileIntroduction="
                + profileIntroduction + ", profileReligion=" + profileReligion + ", profilePhoto=" + profilePhoto + ", profileBirthLocation="
                + profileBirthLocation + ", profileBirthDate=" + profileBirthDate + ", profileAge=" + profileAge + ", profileDeathLocation="
                + profileDeathLocation + ", profileDeathDate=" + profileDeathDate + ", profileTimelineStyle=" + profileTimelineStyle
                + ", profileReverenceType=" + profileReverenceType + ", profileFollowerCount=" + profileFollowerCount
                + ", profileReverenceCount=" + profileReverenceCount + ", profileCountry=" + profileCountry + ", profileLifeCycle="
                + profileLifeCycle + ", profileAssignees=" + profileAssignees + ", profileContacts=" + profileContacts + ", profileLastPost="
                + profileLastPost + ", isFollowed=" + isFollowed + ", isMyProfile=" + isMyProfile + ", hasParent=" + hasParent + ", newEvent="
                + newEvent + "]";
    }
}
