/*
 * Holds one proxy's host and port, package-visible, and its credentials, read through getters;
 * every field is fixed at construction.
 */
package me.oblarex.clubnika;

public class ProxyServer {
    final String host;
    final int port;
    private final String username;
    private final String password;

    public ProxyServer(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
