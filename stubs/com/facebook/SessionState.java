// Stand-in for the Facebook Android SDK 3 (com.facebook.SessionState), whose Session login
// service was retired; only the part ActivityModuleFacebook uses. See Session.
package com.facebook;

public enum SessionState {
    CREATED(Category.CREATED),
    CREATED_TOKEN_LOADED(Category.CREATED),
    OPENING(Category.CREATED),
    OPENED(Category.OPENED),
    OPENED_TOKEN_UPDATED(Category.OPENED),
    CLOSED_LOGIN_FAILED(Category.CLOSED),
    CLOSED(Category.CLOSED);

    private enum Category { CREATED, OPENED, CLOSED }

    private final Category category;

    SessionState(Category category) {
        this.category = category;
    }

    public boolean isOpened() {
        return category == Category.OPENED;
    }

    public boolean isClosed() {
        return category == Category.CLOSED;
    }
}
