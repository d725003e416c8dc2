/*
 * A cookie-based login manager that never creates logins from a username and password. On logout
 * it sends users whose session holds an AzureADLogin to the Microsoft identity platform sign-out
 * endpoint. That endpoint then returns them to this application's fully qualified logout URL.
 */
package com.bralatix.azuread.admin;

import com.bralatix.admin.CookieLoginManager;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SessionLoginManager;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.IOException;

public final class AzureADLoginManager
  extends CookieLoginManager
{
  public AzureADLoginManager ( UserDirectory userDirectory, String publicId )
  {
    super ( userDirectory, publicId );
  }

  @Override
  public final AzureADLogin createLogin ( TractionRequest req, String username, char[] password,
      ClientCertificate clientCertificate )
  {
    // Password logins are not supported here, so this always throws no matter what arguments it
    // gets.
    throw new UnsupportedOperationException();
  }

  public final void removeLogin ( TractionRequest req, TractionResponse res )
    throws UserDirectoryException, IOException
  {
    boolean isAzureADLogin = false;

    // getSession(false) reads an existing session without creating one.
    Login<?> login = SessionLoginManager.getLoginInSession ( req.getSession ( false ), req );
    if( login instanceof AzureADLogin )
    {
      isAzureADLogin = true;
    }

    // Any other kind of login, or no login at all, falls through and returns normally.
    if( isAzureADLogin )
    {
      // The application's logout URL is URL-encoded and appended as the post_logout_redirect_uri
      // value. Once sign-out finishes, the browser comes back to the application.
      res.sendRedirect ( MICROSOFT_LOGOUT_URL + UrlUtil.getUrlEncoding ( getLogoutPostRedirectUrl ( req ) ) );

      // Wait briefly after sending the redirect.
      ThreadsUtil.tryToSleep ( 1000L );

      // Skip the default method.
      throw new ViewCompleteException();
    }
  }

  private final String getLogoutPostRedirectUrl ( TractionRequest req )
  {
    return req.getUrlGenerator().setFullyQualifyMode ( 1 )
        .fullyQualify ( "/traction?type=logout" );
  }

  private final static String MICROSOFT_LOGOUT_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/logout?post_logout_redirect_uri=";
}
