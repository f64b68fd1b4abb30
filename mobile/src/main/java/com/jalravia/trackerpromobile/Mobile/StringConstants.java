/*
 * Holds fixed user-facing texts; the invalid-employee pair titles and fills the dialog
 * LoginActivity shows when the returned engineer id or name is empty.
 */
package com.jalravia.trackerpromobile.Mobile;

public final class StringConstants {
    public static final String invalidEmpTitle = "Invalid employee number or name";
    public static final String invalidEmpMsg = "No valid employee number or name exists for the mobile user. Please review \"How to change passwords and add new users\" on Tracker Pro";
    public static final String eventStopped = "Event stopped successfully.";

    private StringConstants(){}
}
