/*
 * Holder of a game account's email, user name and bound flag; nothing here checks the values,
 * which stay null or false until set.
 */
package com.wiyun.game.model.entity;

public class UserProfile {
    private String email;
    private String username;
    private boolean bound;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isBound() {
        return bound;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }
}
