/*
 * Holds an access token and a refresh token in two public, mutable fields, with no validation.
 */
package pl.elnobex.mmlogin.credentials;

public class Credentials {
    public String accessToken, refreshToken;
}
