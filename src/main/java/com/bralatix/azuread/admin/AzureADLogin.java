/*
 * Represents a login made through Azure AD sign-in. On top of the base login data it holds the
 * directory object id, the subject principal id, the external session id and a format version.
 * getLoginKey copies these fields into a Key. The Key's createLogin rebuilds a login by starting
 * from the no-arg constructor, copying the base fields and then the Azure AD fields back in.
 */
package com.bralatix.azuread.admin;

import com.bralatix.sdk.admin.AbstractLogin;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.LoginKey;
import com.bralatix.sdk.admin.Principal;

import java.util.Date;
import java.util.Objects;

public final class AzureADLogin
  extends AbstractLogin<AzureADLogin>
{
  private String objectId;
  private String sessionId;
  private String subjectPrincipalId;
  /**
   * The format version of the login's fields. A new login gets CURRENT_VERSION, while a login
   * rebuilt from a Key takes the version stored in that key.
   */
  private int version;

  public AzureADLogin()
  {
    this.version = CURRENT_VERSION;
  }

  public AzureADLogin ( String username, Principal principal, ClientCertificate clientCertificate, Date loginDate,
      long duration, String objectId, String subjectPrincipalId, String sessionId )
  {
    super ( username, principal, clientCertificate, loginDate, duration );

    this.objectId = objectId;
    this.subjectPrincipalId = subjectPrincipalId;
    this.sessionId = sessionId;
    this.version = CURRENT_VERSION;
  }

  public final LoginKey<AzureADLogin> getLoginKey()
  {
    return new Key ( this );
  }

  /**
   * Replaces the session id only when both ids equal the ones this login already holds.
   * Objects.equals counts two nulls as a match. On any mismatch it throws IllegalArgumentException
   * with no message and leaves the session id unchanged.
   */
  public final void updateSessionId ( String objectId, String subjectPrincipalId, String newSessionId )
  {
    if( Objects.equals ( this.objectId, objectId ) && Objects.equals ( this.subjectPrincipalId, subjectPrincipalId ) )
    {
      this.sessionId = newSessionId;
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  public final String getObjectId()
  {
    return objectId;
  }

  public final int getVersion()
  {
    return version;
  }

  public final String getExternalSessionId()
  {
    return sessionId;
  }

  private static final class Key
    extends AbstractLoginKey<AzureADLogin>
  {
    private static final long serialVersionUID = -7226664399097343684L;

    private String oid;
    private String sid;

    private String sub;

    private int version;

    /**
     * The key keeps its own copy of every Azure AD field, so later changes to the login, such as
     * updateSessionId, do not change the key.
     */
    public Key ( AzureADLogin login )
    {
      super ( login );

      this.oid = login.objectId;
      this.sid = login.sessionId;

      this.sub = login.subjectPrincipalId;

      this.version = login.version;
    }

    @Override
    protected final AzureADLogin createLogin()
    {
      // The no-arg constructor sets CURRENT_VERSION, but copyTo then overwrites it. The rebuilt
      // login therefore reports the version captured in the key, not the current one.
      AzureADLogin login = new AzureADLogin();
      copyTo ( login );
      return login;
    }

    @Override
    protected final void copyTo ( AzureADLogin login )
    {
      // Base login fields are copied first, then the Azure AD fields, which the base class does
      // not know about.
      super.copyTo ( login );

      login.objectId = this.oid;
      login.sessionId = this.sid;

      login.subjectPrincipalId = this.sub;

      login.version = this.version;
    }
  }

  public static final int CURRENT_VERSION = 1;
}
