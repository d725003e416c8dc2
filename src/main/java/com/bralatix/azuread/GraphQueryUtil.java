package com.bralatix.azuread;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.bralatix.azuread.admin.AzureADLookupOptions;
import com.bralatix.sdk.util.StringUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.Strings;

/**
 * Utility class for creating special Microsoft Graph queries (mostly related to searching). 
 */
public final class GraphQueryUtil {

    /**
     * This name goes into the group and role $select lists, so renaming it changes what those
     * queries request.
     */
    public static final String SELECT_GRAPH_FIELD_NAME_TYPE = "oDataType";

    /**
     * Write several "startswith" filter terms joined by the "or" logical operator.
     * @param fieldNames the set of database field names to query
     * @param escapedSearch the escaped search keywords
     * @return the combined query expression
     */
    public static final String getStartsWithFilterTermsOr(final Set<String> fieldNames, final String escapedSearch) {
        // Terms follow the iteration order of fieldNames, e.g. {givenName, surname} with Jo gives
        // startswith(givenName,'Jo') OR startswith(surname,'Jo').
        return StringUtil.join(getStartsWithTerms(fieldNames, escapedSearch), " OR ");
    }

    /**
     * Write a terms for "any" function on a multi-valued string attribute using "startswith" on each item. 
     * <p>Example output with <code>mail</code> and <code>John</code>:
     * <pre>mail/any(x:startswith(x,'John'))</pre>    
     * @param multiFieldName the multi-valued database field name to query
     * @param escapedSearch the escaped search keywords
     * @return the query expression
     */
    public static final String getStartsWithAnyFilterTerm(final String multiFieldName, final String escapedSearch) {
        // The lambda variable only has to match between the any() prefix and the inner startswith
        // term, so both uses take it from this one local.
        String var = "x";
        // include surrounding parentheses
        return multiFieldName + "/any(" + var + ":" + getStartsWithTerm(var, escapedSearch) + ")";
    }

    /**
     * Write one filter term for an equals comparison.
     * <p>Example output with <code>mail</code> and <code>user@example.com</code>:
     * <pre>mail eq 'user@example.com'</pre>    
     * @param fieldName the database field name to query
     * @param escapedSearch the escaped search keywords
     * @return the query expression
     */
    public static final String getEqualsFilterTerm(final String fieldName, final String escapedSearch) {
        // escapedSearch is placed between single quotes as given, so it must already have passed
        // through escapeLiteralFilterTermText or a quote in it would end the literal early.
        return fieldName + " eq '" + escapedSearch + "'";
    }

    /**
     * Write a terms for "any" function on a multi-valued string attribute using "eq" on each item. 
     * <p>Example output with <code>otherMails</code> and <code>user@example.com</code>:
     * <pre>otherMails/any(x:x eq 'user@example.com')</pre>    
     * @param multiFieldName the multi-valued database field name to query
     * @param escapedSearch the escaped search keywords
     * @return the query expression
     */
    public static final String getEqualsAnyFilterTerm(final String multiFieldName, final String escapedSearch) {
        String var = "x";
        // The lambda variable must be the same on both sides of the colon; the value is quoted as
        // given, so it must already be escaped.
        return multiFieldName + "/any(" + var + ":" + var + " eq '" + escapedSearch + "')";
    }

    /*
     * Escape single quotes in literal filter text by doubling them.
     */
    public static final String escapeLiteralFilterTermText(final String filterText) {
        // Doubling a single quote is how a quote is written inside an OData string literal, so
        // O'Brien becomes O''Brien. The replace is case-sensitive and returns null for a null
        // input.
        return Strings.CS.replace(filterText, "'", "''");
    }

    /**
     * Write one filter term for a "startswith" comparison.
     * <p>Example output with <code>displayName</code> and <code>John</code>:
     * <pre>startswith(displayName,'John')</pre>    
     * @param fieldName the database field name to query
     * @param escapedSearch the escaped search keywords
     * @return the query expression
     */
    public static final String getStartsWithTerm(final String fieldName, final String escapedSearch) {
        // Same precondition as the other term writers: the search text must already be escaped,
        // since it is inserted between single quotes unchanged.
        return "startswith(" + fieldName + ",'" + escapedSearch + "')";
    }

    /**
     * "Returns the total count of matching resources."
     * @return the count query option 
     */
    public static final QueryOption getQueryOptionForCount() {
        // Pair this option with applyEventualConsistency on the same request, because Graph
        // rejects $count on directory objects without that header.
        return new QueryOption("$count", "true");
    }

    /**
     * Create a user search query filter that will find users that start with the provided search text.
     * @param search the search text to compare with user properties
     * @param options the settings that indicate which properties are included 
     * @return the search expression
     */
    public static final String getUserFilter(final String search, final AzureADLookupOptions options) {
        // prepare the search text by escaping characters
        String escapedSearch = escapeLiteralFilterTermText(search);
        // create a set of filter parts
        Set<String> parts = new LinkedHashSet<>();

        // add a simple startswith search
        parts.add(getStartsWithFilterTermsOr(getUserStartsWithFilterFields(options), escapedSearch));

        // optionally add a multi-value search
        if (options.getEmailAddressLookupOkay()) {
            // otherMails is multi-valued, so it needs an any() term rather than joining the plain
            // startswith list. Like mail, it is searched only when email lookup is enabled.
            parts.add(getStartsWithAnyFilterTerm("otherMails", escapedSearch));
        }

        // join the parts using the OR operator
        return StringUtil.join(parts, " OR ");
    }

    /**
     * Same shape as getUserFilter, but it also matches userPrincipalName and, when enabled,
     * sAMAccountName. Example with no options and Jo: startswith(surname,'Jo') OR
     * startswith(givenName,'Jo') OR startswith(displayName,'Jo') OR
     * startswith(userPrincipalName,'Jo').
     */
    public static final String getUserPrincipalFilter(final String search, final AzureADLookupOptions options) {
        // prepare the search text by escaping characters
        String escapedSearch = escapeLiteralFilterTermText(search);
        // create a set of filter parts
        Set<String> parts = new LinkedHashSet<>();

        // add a simple startswith search
        parts.add(getStartsWithFilterTermsOr(getUserPrincipalStartsWithFilterFields(options), escapedSearch));

        // optionally add a multi-value search
        if (options.getEmailAddressLookupOkay()) {
            parts.add(getStartsWithAnyFilterTerm("otherMails", escapedSearch));
        }

        // join the parts using the OR operator
        return StringUtil.join(parts, " OR ");
    }

    /**
     * Create a user search query filter that will find a user with the exact email address.
     * @param search the search text to compare with email address properties
     * @return the search expression
     */
    public static final String getUserQueryByExactEmailAddressFilter(final String search) {
        // prepare the search text by escaping characters
        String escapedSearch = escapeLiteralFilterTermText(search);
        return StringUtil.join(ImmutableList.of(
                // user's primary email address
                getEqualsFilterTerm("mail", escapedSearch),
                // something in the collection of email addresses
                getEqualsAnyFilterTerm("otherMails", escapedSearch)
        ), " OR ");
    }

    /**
     * Create a group search query filter that will find groups that start with the provided search text.
     * @param search the search text to compare with group properties
     * @return the search expression
     */
    public static final String getGroupFilter(final String search) {
        // Groups are matched by displayName prefix only.
        return getStartsWithTerm("displayName", escapeLiteralFilterTermText(search));
    }

    /**
     * Returns a set of the property internal names to return for a user search.
     * @param options the settings that indicate which properties are included
     * @return the set of property internal names
     */
    private static final Set<String> getUserLookupSelectFields(final AzureADLookupOptions options) {
        // ImmutableSet keeps insertion order and ignores repeats, so the $select list always
        // starts with displayName,id.
        ImmutableSet.Builder<String> fields = ImmutableSet.builder();
        fields.add("displayName", "id");
        if (options.getEmailAddressLookupOkay()) {
            fields.add("mail", "otherMails");
        }
        // sAMAccountName and onPremisesSamAccountName are switched independently, so either, both
        // or neither may be selected.
        if (options.getUserLookupIncludeSamAccountName()) {
            fields.add("sAMAccountName");
        }
        if (options.getUserLookupIncludeOnPremisesSamAccountName()) {
            fields.add("onPremisesSamAccountName");
        }
        return fields.build();
    }

    /**
     * Return a set of the fields included for user startswith search terms.
     * @param options the settings that indicate which properties are included
     * @return the set of fields for startswith terms
     */
    private static final Set<String> getUserStartsWithFilterFields(final AzureADLookupOptions options) {
        // The order here sets the order of the OR terms. sAMAccountName is not among these fields
        // whatever the options are.
        ImmutableSet.Builder<String> fields = ImmutableSet.builder();
        fields.add("surname", "givenName", "displayName");
        if (options.getEmailAddressLookupOkay()) {
            fields.add("mail");
        }  
        if (options.getUserLookupIncludeOnPremisesSamAccountName()) {
            fields.add("onPremisesSamAccountName");
        }        
        return fields.build();
    }

    /**
     * Return a set of the fields included for user principal startswith search terms.
     * @param options the settings that indicate which properties are included
     * @return the set of fields for startswith terms
     */
    private static final Set<String> getUserPrincipalStartsWithFilterFields(final AzureADLookupOptions options) {
        ImmutableSet.Builder<String> fields = ImmutableSet.builder();
        fields.add("surname", "givenName", "displayName", "userPrincipalName");
        if (options.getEmailAddressLookupOkay()) {
            fields.add("mail");
        }
        if (options.getUserLookupIncludeSamAccountName()) {
            fields.add("sAMAccountName");
        }
        if (options.getUserLookupIncludeOnPremisesSamAccountName()) {
            fields.add("onPremisesSamAccountName");
        }        
        return fields.build();
    }

    /**
     * Get a string representing a list of the user object fields to include.
     * @param options the settings that indicate which properties are included
     * @return the string with a list of user fields
     */
    public static final String getUserLookupSelectFieldsSpec(AzureADLookupOptions options) {
        // The list is comma-joined with no spaces, e.g. displayName,id,mail,otherMails when only
        // email lookup is enabled.
        return StringUtil.join(getUserLookupSelectFields(options), ',');
    }

    /**
     * Get a string representing a list of the group object fields to include.
     * @return the string with a list of group fields
     */
    public static final String getGroupLookupSelectFieldsSpec() {
        // Gives displayName,description,id,securityEnabled,oDataType in that order.
        return StringUtil.join(ImmutableSet.of("displayName", "description", "id", "securityEnabled",
                SELECT_GRAPH_FIELD_NAME_TYPE), ',');
    }

    /**
     * Get a string representing a list of the role object fields to include.
     * @return the string with a list of role fields
     */
    public static final String getRoleLookupSelectFieldsSpec() {
        // Gives displayName,description,id,oDataType; unlike groups, there is no securityEnabled.
        return StringUtil.join(ImmutableSet.of("displayName", "description", "id", 
                SELECT_GRAPH_FIELD_NAME_TYPE), ',');
    }


    /**
     * Transform the a series of field names into a collection of startswith filter terms.
     * @param fieldNames the database field names to query
     * @param escapedSearch the escaped search keywords
     * @return the iterator of strings
     */
    public static final Iterator<String> getStartsWithTerms(Collection<String> fieldNames, String escapedSearch) {
        // The iterator wraps a stream, so it can be read only once, and each term is built as it
        // is read.
        return fieldNames.stream().map(getStartsWithTermProvider(escapedSearch)).iterator();
    }

    /**
     * Return a function which produces a startswith term as part of a filter.
     * @param escapedSearch the escaped search keywords
     * @return the function which returns a string each provided field name
     */
    public static final Function<String, String> getStartsWithTermProvider(final String escapedSearch) {
        return fieldName -> getStartsWithTerm(fieldName, escapedSearch);
    }


    /**
     * Apply the eventual consistency header.
     */
    public static final void applyEventualConsistency(UserCollectionRequest usersRequest) {
        // Graph accepts $count and other advanced query options on users only with
        // ConsistencyLevel set to eventual, and results may then lag recent directory changes.
        usersRequest.addHeader("ConsistencyLevel", "eventual");
    }

    /**
     * Check if this exception reflects a resource not found response.
     * @param t a thrown error
     * @return true if the code indicates the resource was not found
     */
    public static final boolean wasNotFound(ClientException t) {
        // A 404 may arrive either as the exception itself or wrapped one level deep as its cause;
        // deeper nesting is not inspected.
        if (t instanceof GraphServiceException gse
            && gse.getResponseCode() == 404) {
            return true;
        }
        if (t.getCause() instanceof GraphServiceException gse
            && gse.getResponseCode() == 404) {
            return true;
        }
        return false;
    }
}
