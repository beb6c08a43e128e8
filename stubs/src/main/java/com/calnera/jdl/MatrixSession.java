// Stands in for the host server's session API (plain in-memory stand-in, not the real server).
package com.calnera.jdl;

/** What the host knows of a user's session: its role, language and host. */
public class MatrixSession {

    private final String role;
    private final String language;
    private final String host;

    /**
     * @param user the user of the session
     * @param role the role (security context) of the session, "" for none
     * @param language the language of the session
     * @param host the host the session comes from
     */
    public MatrixSession(String user, String role, String language, String host) {
        this.role = role == null ? "" : role;
        this.language = language == null ? "" : language;
        this.host = host == null ? "" : host;
    }

    public String getRole() {
        return role;
    }

    public String getLanguage() {
        return language;
    }

    public String getHost() {
        return host;
    }
}
