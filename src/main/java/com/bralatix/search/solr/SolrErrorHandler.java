package com.bralatix.search.solr;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.search.IndexUpdateException;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrException;

/**
 * Utility methods for handling Solr errors.  This class has core functionality for handling
 * errors.  It is emphasized that <strong>the public interface API of this class should
 * generally</strong> only support subclasses of {@link SolrException} being passed as the
 * source exception.  This class is used by both the indexing and querying process.  If it needs
 * to support other types of sources exceptions, they should be handled by the code which
 * performs the initial catching of these exceptions, and should not be routed through the
 * public-facing API of this class.  Support for other exceptions should be provided through
 * lower-level private methods.
 */
final public class SolrErrorHandler
{
    /**
     * Special string found at the start of a certain common type of return error message from
     * Solr.
     */
    private static final String RESPONSE_BODY_DOCUMENT_ERROR_MARKER =
        "<pre>    Server Error</pre></p><h3>Caused by:</h3><pre>";

    /**
     * Pattern for grouping around the message reported by the Solr server, following the
     * collection name in the Solr URL at the start of the message.
     */
    private static final Pattern PATTERN_ERROR_FROM_SERVER =
        Pattern.compile("Error from server at https?://.+/solr/[^:]+: (.*)");

    private static final Pattern PATTERN_SYNTAX_ERROR =
        Pattern.compile("SyntaxError: (.+)");

    /**
     * Procedure for extracting the effective error message from the a Solr HTTP response.  This
     * method will process the raw error message from the response in order to remove any kind
     * extraneous marks or formats which are not needed for the effective error message.
     *
     * @param rawErrorMessage
     * @return the effective error message, as a plain text (no markup) string.
     */
    public static final String getEffectiveErrorMessage(String rawErrorMessage)
    {
        // Whitespace is collapsed and the result trimmed, so multi-line bodies become a single
        // line.
        return StringUtil.collapseAndNormalizeWhitespace(
            SolrErrorHandler.getBasePlainTextMessage(rawErrorMessage), true
        ).trim();
    }

    /**
     * Reduces a raw Solr error body to one plain-text message. Plain text comes back unchanged,
     * and anything unrecognised falls back to the whole converted text.
     */
    private static final String getBasePlainTextMessage(String rawErrorMessage)
    {
        // if the raw error included a particular type of marker, the message body that follows
        // is already in plain text format as far as Lucene/Solr is concerned
        int markerStart = rawErrorMessage.indexOf(RESPONSE_BODY_DOCUMENT_ERROR_MARKER);
        // For this marker, only the first line after it is kept. Later lines, such as a stack
        // trace, are dropped.
        if (markerStart != -1)
        {
            String afterMarker = rawErrorMessage.substring(
                markerStart + RESPONSE_BODY_DOCUMENT_ERROR_MARKER.length()
            );
            return afterMarker.split("\\n")[0].trim();
        }

        // otherwise, the message is probably an entire HTML document.  try to identify the
        // message, but if anything isn't obvious, just return the entire plain text message

        int htmlStart = Strings.CI.indexOf(rawErrorMessage, "<html>");
        // The search for the tag ignores case. Without an <html> tag the raw message is returned
        // as is, and only the caller's whitespace collapsing applies.
        if (htmlStart == -1)
        {
            return rawErrorMessage;
        }

        // Only the text from the <html> tag onward is converted, so any prefix before it is
        // discarded.
        String plainTxt = Transformer.htmlToTextOnly().transform(rawErrorMessage.substring(htmlStart));
        Iterator<String> plainTxtNonEmptyLineIter = StringUtil.getTrimmedNonEmptyLines(plainTxt).iterator();

        String line;
        int startIndex;
        while (plainTxtNonEmptyLineIter.hasNext())
        {
            line = plainTxtNonEmptyLineIter.next();
            startIndex = Strings.CI.indexOf(line, "Caused by:");
            if (startIndex != -1)
            {
                // Skips the 10 characters of "Caused by:". For example, "Caused by: x" becomes
                // "x".
                return line.substring(startIndex + 10).trim();
            }
        }

        // No "Caused by:" line was found, so the whole converted text is the message.
        return plainTxt;
    }

    /**
     * Used for handling appropriate messaging and exceptions for index updates.
     *
     * <p>This is part of the public-facing API of this class.  Only {@link SolrException}s,
     * from Solr itself, should be passed to this method.</p>
     *
     * @param solrError the Solr error
     * @return a localized exception suitable for indexing errors
     */
    public static final Exception getExceptionForIndexingError(Exception solrError)
    {
        if (solrError instanceof SolrException)
        {
            // The localized prefix is joined with ": " to the cleaned Solr message.
            String baseMessage = i18n.msg("@solr", "Solr_server_error_message_description");
            String message = baseMessage + ": " + SolrErrorHandler.getEffectiveErrorMessage(solrError.getMessage());
    
            Exception useException = new IndexUpdateException(message);
            // The Solr stack trace is kept so that logs point at the failing Solr call, not at
            // this method.
            useException.setStackTrace(solrError.getStackTrace());
            return useException;
        }
        else
        {
            // Non-Solr exceptions are returned unchanged, as the same instance.
            return solrError;
        }
    }

    /**
     * This is the general procedure for creating and returning a
     * {@link SolrSearchException} based on any subclass of {@link Exception}.
     *
     * <p>This is part of the public-facing API of this class.  Only {@link SolrException}s,
     * from Solr itself, should be passed to this method.</p>
     *
     * @param sourceException
     * @param context
     */
    public static final SolrSearchException createSolrSearchException(
        final Exception sourceException, final Context context
    )
    {
        // Each source type is routed to its own handler. Any type not matched here gets the
        // generic "unknown" message.
        if (sourceException instanceof SolrServerException)
        {
            return SolrErrorHandler.createSolrSearchExceptionForServerError(
                (SolrServerException) sourceException, context
            );
        }
        else if (sourceException instanceof IOException)
        {
            return SolrErrorHandler.createSolrSearchExceptionForIOException(
                (IOException) sourceException, context
            );
        }
        else if (sourceException instanceof SolrException)
        {
             return SolrErrorHandler.createSolrSearchExceptionForSolrError(
                 (SolrException) sourceException, context
             );
        }
        else
        {
             return SolrErrorHandler.createSolrSearchExceptionForOther(sourceException, context);
        }
    }

    private static final SolrSearchException createSolrSearchExceptionForServerError(
        final SolrServerException sourceException, final Context context
    )
    {
        // The wrapped cause decides the message. An I/O cause gets the communication message, any
        // other cause the generic one. With no cause, the raw message is used with code 500.
        Throwable cause = sourceException.getCause();
        if (cause instanceof IOException)
        {
            return SolrErrorHandler.createSolrSearchExceptionForIOException(
                (IOException)cause, context
            );
        }
        else if (cause != null)
        {
            return SolrErrorHandler.createSolrSearchExceptionForOther(cause, context);
        }
        else
        {
            Debug.logError(
                sourceException,
                "There was a problem reaching Solr, or the Solr service failed to process the query"
            );
            return SolrErrorHandler.createSolrSearchException(
                sourceException, sourceException.getMessage(), context, false, 500
            );
        }
    }

    private static final SolrSearchException createSolrSearchExceptionForIOException(
        final IOException sourceException, final Context context
    )
    {
        Debug.logError(
            sourceException,
            "There was a low-level I/O problem when attempting to communicate with the Solr server"
        );

        // this is the standard message if the current user should not be presented
        // with additional details
        String message = i18n.core("error_message_extsearch_query_failure_communication");

        // if this is a server admin, include some specifics from the inner exception
        if (context.getSecurityManager().checkServerAdminQ())
        {
            String originalMessage = sourceException.getMessage();
            // Only admins see the I/O detail, appended in parentheses, e.g. "... (Connection
            // refused)".
            if (StringUtils.isNotBlank(originalMessage))
            {
                message += " (" + originalMessage.trim() + ")";
            }
        }
            
        return SolrErrorHandler.createSolrSearchException(
            sourceException, message, context, false, 500
        );
    }

    private static final SolrSearchException createSolrSearchExceptionForSolrError(
        final SolrException sourceException, final Context context
    )
    {
        // determine what type of error this is
        SolrException.ErrorCode code = SolrException.ErrorCode.getErrorCode(
            sourceException.code()
        );
        // This cleaned copy is used only for logging and for the admin detail text. The returned
        // exception is built from the source instead.
        SolrSearchException useException = SolrErrorHandler.getCleanedException(sourceException, code);

        // the message includes the general details for that error type,
        // and may optionally have some additional details appeneded to it,
        // depending upon whether it will be presented to the user
        String message;

        // whether this is treated as an error (not a friendly message for end users)
        boolean error;

        // whether additional details are appended to the message
        boolean details;
        int httpResponseCode;

        // these options are based upon the types of exceptions that Solr returns
        switch (code)
        {
            // A missing collection adds no details, but it is still an error, so the assistance
            // suffix is appended later.
            case NOT_FOUND:
                Debug.logError(
                    useException,
                    "This error likely means that Solr doesn't have a collection for the current journal"
                );
                message = i18n.core("error_message_extsearch_query_failure_no_collection");
                error = true;
                details = false;
                httpResponseCode = 500;
                break;

            case SERVICE_UNAVAILABLE:
                Debug.logError(useException, "The Solr service is resported as unavailable");
                message = i18n.core("error_message_extsearch_query_failure_service_unavailable");
                error = true;
                details = true;
                httpResponseCode = 500;
                break;

            // This is the only case treated as non-error. It is returned as friendly with code 400
            // and without the admin suffix.
            case BAD_REQUEST:
                Debug.logWarning(
                    Debug.extsearch,
                    useException,
                    "The Solr service indicates that the query was invalid"
                );
                message = i18n.core("error_message_extsearch_query_failure_invalid");
                error = false;
                details = true;
                httpResponseCode = 400;
                break;

            // from HTTP/1.1 protocol documentation
            case UNAUTHORIZED:
            case FORBIDDEN:
            case INVALID_STATE:
            case CONFLICT:
            case UNSUPPORTED_MEDIA_TYPE:
                Debug.logError(
                    useException,
                    "The Solr service returned a strange error code for a query (" + code + ")"
                );
                message = i18n.core("error_message_extsearch_query_failure_service_other");
                error = true;
                details = true;
                httpResponseCode = 500;
                break;

            // an internal server error has occurred
            case SERVER_ERROR:
                Debug.logError(
                    useException, "The Solr service reported that it encountered some sort of error"
                );
                message = i18n.core("error_message_extsearch_query_failure_service_other");
                error = true;
                details = true;
                httpResponseCode = 500;
                break;

            // Any code not listed above, including codes Solr does not recognise, ends up here.
            default:
                Debug.logError(useException, "There was an unknown error (code = " + code + ")");
                message = i18n.core("error_message_extsearch_query_failure_unknown");
                error = true;
                details = true;
                httpResponseCode = 500;
        }

        // Admins get the cleaned Solr message plus a log-file hint. Others get an assistance
        // message. For error cases the suffix from createSolrSearchException is appended after
        // this as well.
        if (details)
        {
            // add extra details for server admins
            if (context.getSecurityManager().checkServerAdminQ())
            {
                message += " (" + useException.getMessage() + ") " +
                    i18n.core("generic_message_see_logfile_details");
            }
            // add extra details for everyone else
            else
            {
                message += " " + i18n.core("generic_server_admin_assistance_message");
            }
        }

        // Passing a null context suppresses the suffix. The friendly flag is always the inverse of
        // error.
        return SolrErrorHandler.createSolrSearchException(
            sourceException, message, (error) ? context : null, (!error), httpResponseCode
        );
    }

    private static final SolrSearchException createSolrSearchExceptionForOther(
        final Throwable sourceException, final Context context
    )
    {
        Debug.logWarning(
            Debug.extsearch,
            sourceException,
            "There was an unexpected error attempting to send this query to Solr"
        );
        String message = i18n.core("error_message_extsearch_query_failure_unknown");
        return SolrErrorHandler.createSolrSearchException(
            sourceException, message, context, false, 500
        );
    }

    /**
     * Internal method for creating a search exception.
     *
     * @param sourceException
     * @param message
     * @param context if not null, a suffix requesting admin intervention or assistance is appended
     * @param friendly true/false indicating whether this a message that can be shown to end users
     * @param responseCode the code to associate with the exception
     */
    private static final SolrSearchException createSolrSearchException(
        final Throwable sourceException,
        String message,
        final Context context,
        final boolean friendly,
        final int responseCode
    )
    {
        // With a context the suffix depends on the admin check. A null context leaves the message
        // untouched.
        if (context != null)
        {
            if (context.getSecurityManager().checkServerAdminQ())
            {
                message += " " + i18n.core("error_message_extsearch_suffix_admin_intervention");
            }
            else
            {
                message += " " + i18n.core("error_message_suffix_generic_request_admin_assistance");
            }
        }

        SolrSearchException useException = new SolrSearchException(
            message, null, friendly, responseCode
        );
        // The source stack trace is copied so that logs still show where the failure arose.
        useException.setStackTrace(sourceException.getStackTrace());
        return useException;
    }

    /**
     * @param sourceException
     * @param code
     * @return an exception of type {@link SolrSearchException} based on the passed in exception
     */
    private static final SolrSearchException getCleanedException(final SolrException sourceException, final SolrException.ErrorCode code)
    {
        String cleanedMessage = SolrErrorHandler.getEffectiveErrorMessage(sourceException.getMessage());
        // Only BAD_REQUEST messages are marked friendly. The -1 code is never used in a response,
        // because its callers only log this exception and read its message.
        final boolean friendly = (code == SolrException.ErrorCode.BAD_REQUEST);

        final SolrSearchException useException = new SolrSearchException(
            cleanedMessage, null, friendly, -1
        );
        useException.setStackTrace(sourceException.getStackTrace());
        return useException;
    }
}
