/*
 * Declares an empty final class in this package with no members.
 */
package com.bralatix.azuread;

public final class AzureADUtil {

}
