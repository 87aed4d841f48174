/*
 * Stores a user's names, contact details, avatar link and two flags, plus four raw lists for
 * friends, groups, badges and posts. Every string starts empty, both flags false and each list as
 * its own new ArrayList, so a fresh profile has no null fields, though setters accept null and
 * store lists by reference.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    String nickname;
    String avatarUrl;
    /**
     * A boxed Boolean like verified, so null can be stored and unboxing it would throw.
     */
    Boolean premium;
    String firstName;
    String lastName;
    String email;
    String phone;
    Boolean verified;
    List friends;
    List groups;
    List badges;
    List posts;

    public Profile() {
        this.nickname = "";
        this.avatarUrl = "";
        this.premium = false;
        this.firstName = "";
        this.lastName = "";
        this.email = "";
        this.phone = "";
        this.verified = false;
        this.friends = new ArrayList();
        this.groups = new ArrayList();
        this.badges = new ArrayList();
        this.posts = new ArrayList();
    }

    // setters
    public void setVerified(Boolean verified) { this.verified = verified; }
    public void setGroups(List groups) { this.groups = groups; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public void setFriends(List friends) { this.friends = friends; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public void setBadges(List badges) { this.badges = badges; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public void setPremium(Boolean premium) { this.premium = premium; }
    public void setPosts(List posts) { this.posts = posts; }
    public void setEmail(String email) { this.email = email; }
    public void setLastName(String lastName) { this.lastName = lastName; }
}
