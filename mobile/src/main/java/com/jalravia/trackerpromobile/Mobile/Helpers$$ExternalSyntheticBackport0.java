/*
 * Declares an empty public final class with no members or behaviour.
 */
package com.jalravia.trackerpromobile.Mobile;

public final class Helpers$$ExternalSyntheticBackport0 {
}
