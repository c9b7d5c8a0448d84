package com.selmevia.insight.core.domain;

/**
 * Stand-in for the insight platform's User: a logged-in person with a numeric id.
 */
public class User implements Authenticable {

    private long id;

    public User(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
