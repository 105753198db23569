package com.wellato.api.auth.common;

/**
 * Stand-in for the maker's auth library: a user's profile.
 */
public class BaseProfile {

    private String email;
    private String firstName;
    private String lastName;
    private String userId;
    private String imageUrl;
    private String profileUrl;

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }
}
