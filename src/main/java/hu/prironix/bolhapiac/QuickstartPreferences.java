/*
 * Holds two string constants naming push registration status keys.
 */
package hu.prironix.bolhapiac;

public class QuickstartPreferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
