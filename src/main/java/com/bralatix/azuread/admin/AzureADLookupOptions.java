/*
 * Extends the base lookup options with two flags that decide whether user lookups also match the
 * sAMAccountName and onPremisesSamAccountName attributes. The static factories read both flags
 * from the directory's configuration, falling back to false when a property is missing. They
 * combine the flags with base settings that are copied from other options, left at the base
 * defaults, or fixed for email completions.
 */
package com.bralatix.azuread.admin;

import com.bralatix.azuread.admin.principal.AzureADType;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

public class AzureADLookupOptions
  extends LookupOptions
{
  /**
   * If the options are already this type they are returned as they are. Their flags are kept and
   * the configuration is not read again. Callers get back the same object they passed in, so the
   * setters below would change it. Any other options have their five base settings copied and the
   * two flags read from the configuration.
   */
  public static final AzureADLookupOptions getInstance ( LookupOptions options, UserDirectory azureADDirectory )
  {
    AzureADLookupOptions ret;

    if( options instanceof AzureADLookupOptions )
    {
      ret = (AzureADLookupOptions) options;
    }
    else
    {
      ret = new AzureADLookupOptions ( options.getFindInactiveUsers(), options.getIncludeServerGroups(),
          options.getEmailAddressLookupOkay(), options.getUsersRequireTeampageAccount(), options.getMaxResults(),
          userLookupIncludeSAMAccountName ( azureADDirectory ),
          userLookupIncludeOnPremisesSamAccountName ( azureADDirectory ) );
    }

    return ret;
  }

  /**
   * Only the two flags are set here. Every base setting keeps whatever the LookupOptions no-arg
   * constructor gives it.
   */
  public static final AzureADLookupOptions getInstanceForUserLookup ( UserDirectory azureADDirectory )
  {
    return new AzureADLookupOptions ( userLookupIncludeSAMAccountName ( azureADDirectory ),
        userLookupIncludeOnPremisesSamAccountName ( azureADDirectory ) );
  }

  /**
   * The result cap is clamped to the range 10 to 500. For example, 3 becomes 10, 50 stays 50 and
   * 800 becomes 500. Server groups and email-address lookup are always on, and an account is not
   * required.
   */
  public static final AzureADLookupOptions getInstanceForEmailCompletions ( UserDirectory azureADDirectory,
      int maxResults, boolean includeInactive )
  {
    return new AzureADLookupOptions ( includeInactive, true, true, false,
        Math.min ( Math.max ( maxResults, 10 ), 500 ), userLookupIncludeSAMAccountName ( azureADDirectory ),
        userLookupIncludeOnPremisesSamAccountName ( azureADDirectory ) );
  }

  private static final boolean userLookupIncludeSAMAccountName ( UserDirectory azureADDirectory )
  {
    return userLookupIncludeSAMAccountName ( azureADDirectory.getConfiguration() );
  }

  private static final boolean userLookupIncludeOnPremisesSamAccountName ( UserDirectory azureADDirectory )
  {
    return userLookupIncludeOnPremisesSamAccountName ( azureADDirectory.getConfiguration() );
  }

  /**
   * Public so code holding only a configuration, without a directory, can read the same flag with
   * the same false default.
   */
  public static final boolean userLookupIncludeSAMAccountName ( GetProperty config )
  {
    return SimpleProperties.loadBoolean ( config, AzureADType.USER_DIRECTORY_PROP_NAME_USER_LOOKUP_USE_SAMACCOUNTNAME, false );
  }

  public static final boolean userLookupIncludeOnPremisesSamAccountName ( GetProperty config )
  {
    return SimpleProperties.loadBoolean ( config, AzureADType.USER_DIRECTORY_PROP_NAME_USER_LOOKUP_USE_ONPREMISESSAMACCOUNTNAME,
        false );
  }

  /**
   * The parameter names use "Sam", while the fields use "SAM". Both refer to the same pair of
   * flags.
   */
  public AzureADLookupOptions ( boolean userLookupIncludeSamAccountName,
      boolean userLookupIncludeOnPremisesSamAccountName )
  {
    this.userLookupIncludeSAMAccountName = userLookupIncludeSamAccountName;
    this.userLookupIncludeOnPremisesSAMAccountName = userLookupIncludeOnPremisesSamAccountName;
  }

  public AzureADLookupOptions ( boolean findInactiveUsers, boolean includeServerGroups, boolean emailLookupOkay,
      boolean usersRequireTeampageAccount, int maxResults, boolean userLookupIncludeSamAccountName,
      boolean userLookupIncludeOnPremisesSamAccountName )
  {
    super(findInactiveUsers, includeServerGroups, emailLookupOkay, usersRequireTeampageAccount, maxResults);
    this.userLookupIncludeSAMAccountName = userLookupIncludeSamAccountName;
    this.userLookupIncludeOnPremisesSAMAccountName = userLookupIncludeOnPremisesSamAccountName;
  }

  public final boolean getUserLookupIncludeSamAccountName()
  {
    return userLookupIncludeSAMAccountName;
  }

  public final void setUserLookupIncludeSamAccountName ( boolean userLookupIncludeSamAccountName )
  {
    this.userLookupIncludeSAMAccountName = userLookupIncludeSamAccountName;
  }

  public final boolean getUserLookupIncludeOnPremisesSamAccountName()
  {
    return userLookupIncludeOnPremisesSAMAccountName;
  }

  public final void setUserLookupIncludeOnPremisesSamAccountName ( boolean userLookupIncludeOnPremisesSamAccountName )
  {
    this.userLookupIncludeOnPremisesSAMAccountName = userLookupIncludeOnPremisesSamAccountName;
  }

  private boolean userLookupIncludeSAMAccountName;

  private boolean userLookupIncludeOnPremisesSAMAccountName;
}
