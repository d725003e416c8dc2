/*
 * The base for Azure AD principals. It converts the object type for the parent constructor and
 * exposes the stored type as AzureADType. It always reports that backing data exists, and takes
 * its usability from the type's user directory.
 */
package com.bralatix.azuread.admin.principal;

import com.bralatix.sdk.admin.Principal;

import tsi.sdk.admin.principal.Principal_;

/**
 * Common superclass for AzureADPrincipal and CachedAzureADPrincipal.
 */
public abstract class AbstractAzureADPrincipal
  extends Principal_
{
  public AbstractAzureADPrincipal ( AzureADType type, String id, Principal.ObjectType objectType, String encoding )
  {
    super ( type, id, getObjectTypeImpl ( objectType ), encoding );
  }

  public final AzureADType getAzureADType()
  {
    // The cast holds because the constructor only accepts an AzureADType.
    return (AzureADType) type;
  }

  protected final boolean hasBackingData()
  {
    return true;
  }

  protected final boolean isForUse()
  {
    return getType().getUserDirectory().isForUse();
  }
}
