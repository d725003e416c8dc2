/*
 * Builds SolrJ requests from the search SDK's query state and runs them through the engine's
 * search connector. createQuery turns the stored query text, filters, facets, mode and request
 * paging into query, filter, field, sort, highlighting and boost parameters. Before anything is
 * sent, it rejects text that names restricted local-params parsers. The mode chosen at
 * construction (normal, suggestions or internal) decides which fields come back and whether
 * access, read, status and template filters apply. It also decides whether relevance boosting uses
 * the {!boost} prefix or an edismax bq built from the suggestion booster. run wraps either the
 * response or any thrown exception in a SolrQueryResult.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.shared.tag.SearchEngineDebug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;

public class SolrQuery
  extends SearchQuery<org.apache.solr.client.solrj.SolrQuery, SolrDocument>
{
  public static final char PARAMETER_NAMESPACE_SEPARATOR = '.';
  
  /**
   * Returns true only when the text names one of the restricted parsers and the server setting
   * solr_allow_dangerous_queries is false. With the setting on, the query is logged and allowed.
   * Null text contains nothing, so it is never unsupported.
   */
  public static final boolean isUnsupportedQuery(String queryText)
  {
    if(appearsToBeDangerousQuery(queryText))
    {
      if(allowDangerousQueries())
      {
        Debug.log.println("Allowing potentially 'dangerous' query: " + queryText);
      }
      else
      {
        return true;
      }
    }
    
    // return false if there was no reason to suppress the query
    return false;
  }
  
  protected static void addSort(org.apache.solr.client.solrj.SolrQuery request, String value)
  {
    final org.apache.solr.client.solrj.SolrQuery.SortClause sort = createSortClause(value);
    if(sort != null)
    {
      request.addSort(sort);
    }
  }    
  
  /**
   * The first character picks the direction and the rest is the field: "+title" gives title
   * ascending and "-creationdate" gives creationdate descending. Null, blank and one-character
   * values such as "-" yield null, as do values without a leading sign such as "title"; addSort
   * treats null as no sort.
   */
  protected static org.apache.solr.client.solrj.SolrQuery.SortClause createSortClause(String sort)
  {
    if(StringUtils.isBlank(sort) || sort.length() <= 1)
    {
      return null;
    }
    
    final org.apache.solr.client.solrj.SolrQuery.SortClause result;
    final String fieldName = sort.substring(1);
    switch(sort.charAt(0))
    {
    case '+':
      result = new org.apache.solr.client.solrj.SolrQuery.SortClause(fieldName, org.apache.solr.client.solrj.SolrQuery.ORDER.asc);
      break;
      
    case '-':
      result = new org.apache.solr.client.solrj.SolrQuery.SortClause(fieldName, org.apache.solr.client.solrj.SolrQuery.ORDER.desc);
      break;
      
    default:
      result = null;
    }
    return result;
  }
  
  /**
   * Adapter that lets attribute value iteration feed each split value to addSort on one request.
   */
  private static final class AddSortFromAttributes
    implements Consumer<String>
  {
    private final org.apache.solr.client.solrj.SolrQuery request;
    
    public AddSortFromAttributes(org.apache.solr.client.solrj.SolrQuery request)
    {
      this.request = request;
    }

    @Override
    public final void accept(String value)
    {
      addSort(request, value);
    }
  }

  /**
   * Recognises match-all text both bare and with the boost prefix that getQueryForSolr adds. An
   * empty query, which setQuery turns into *:*, is therefore still seen as match-all after
   * prefixing.
   */
  private static final boolean isAllQuery(String queryText)
  {
    return ("*:*".equals(queryText) || QUERY_ALL_WITH_BOOST_DIRECTIVE.equals(queryText));
  }
  
  /**
   * A null mode is treated as normal, and only SUGGESTIONS selects the suggestions mode, so
   * internal mode is reachable only through createInstanceInternal.
   */
  public static final SolrQuery createInstance(Context context, RequestedMode requestedMode)
  {
    if(requestedMode == null)
    {
      requestedMode = RequestedMode.NORMAL;
    }
    if(requestedMode == RequestedMode.SUGGESTIONS)
    {
      return createInstanceSuggestions(context);
    }
    else
    {
      return createInstanceNormal(context);
    }
  }
  
  public static final SolrQuery createInstanceNormal(Context context)
  {
    return new SolrQuery(context, ActualMode.NORMAL);
  }
  
  public static final SolrQuery createInstanceSuggestions(Context context)
  {
    return new SolrQuery(context, ActualMode.SUGGESTIONS);
  }
  
  public static final SolrQuery createInstanceInternal(Context context)
    throws AuthenticationException
  {
    // Internal queries skip the access and read filters in createQuery, so server-admin permission
    // is checked before one is built.
    context.getSecurityManager().checkServerAdminX();
    return new SolrQuery(context, ActualMode.INTERNAL);
  }
  
  /**
   * Case-insensitive substring match on local-params that select the XML, SQL or type-chosen
   * parsers; for example "{!XMLPARSER ..." matches.
   */
  private static final boolean appearsToBeDangerousQuery(String queryText)
  {
    //see CVE-2017-12629
    return (Strings.CI.contains(queryText, "{!xmlparser") || Strings.CI.contains(queryText, "{!sql") || Strings.CI.contains(queryText, "{!type="));
  }
  
  private static final boolean allowDangerousQueries()
  {
    return ServerConfiguration.getInstance().getServer().getSettings().getBooleanProperty("solr_allow_dangerous_queries");
  }
  
  private static final double BOOST_VALUE_PROJECT_CURRENT = 50.0;
  private static final double BOOST_VALUE_PROJECT_FAVORITE = 2.0;
  private static final double BOOST_VALUE_USER_FOLLOW = 1.0;
  private static final double BOOST_VALUE_SELF_GOAL_OWNER = 10.0;
  private static final double BOOST_VALUE_SELF_GOAL_MEMBER = 9.0;
  private static final double BOOST_VALUE_SELF_TASK_ASSIGNEE = 10.0;
  /**
   * Handed to the superclass when it computes the suggestion booster. The arguments are in
   * constructor order: current project, favourite project, followed user, goal owner, goal member,
   * task assignee.
   */
  private static final Boosts BOOSTS
    = new Boosts(BOOST_VALUE_PROJECT_CURRENT, 
                 BOOST_VALUE_PROJECT_FAVORITE, 
                 BOOST_VALUE_USER_FOLLOW, 
                 BOOST_VALUE_SELF_GOAL_OWNER, 
                 BOOST_VALUE_SELF_GOAL_MEMBER, 
                 BOOST_VALUE_SELF_TASK_ASSIGNEE);

  /**
   * Local-params prefix that boosts each result by the hwboost function. It is prepended to the q
   * text in every case except suggestions with a non-empty booster.
   */
  private static final String DEFAULT_BOOST_QUERY_DIRECTIVE = "{!boost b=hwboost}";
  private static final String QUERY_ALL_WITH_BOOST_DIRECTIVE = DEFAULT_BOOST_QUERY_DIRECTIVE + "*:*";
 

  /**
   * Returns null for an empty booster, so createQuery leaves defType and bq unset. Otherwise it
   * joins one term per boosted project and per followed author with " OR ".
   */
  private static final String getBoostQuery(final DefaultSuggestionBooster booster)
  {
    if(booster.isEmpty()) return null;
      
    final Stream<String> allTerms = Stream.concat(getProjectBoostQueryTerms(booster), getUserBoostQueryTerms(booster));
    return StringUtil.join(allTerms.iterator(), " OR ");
  }
  
  private static final Stream<String> getProjectBoostQueryTerms(final DefaultSuggestionBooster booster)
  {
    return booster.projectBoosts().entrySet().stream().map((e) ->
    {
      final Project p = e.getKey();
      final double boost = e.getValue();
      return getProjectBoostQueryTerm(p, boost);
    });
  }
  
  private static final Stream<String> getUserBoostQueryTerms(final DefaultSuggestionBooster booster)
  {
    return booster.followedAuthorBoosts().entrySet().stream().map((e) ->
    {
      final User u = e.getKey();
      final double boost = e.getValue();
      return getUserBoostQueryTerm(u, boost);
    });
  }
  
  private static final String getProjectBoostQueryTerm(Project project, double boostValue)
  {
    return getBoostQueryTerm("p", String.valueOf(project.getId()), boostValue);
  }
  
  private static final String getUserBoostQueryTerm(User user, double boostValue)
  {
    return getBoostQueryTerm("authorid", String.valueOf(user.getId()), boostValue);
  }
  
  /**
   * Appends ^ and the boost to the getFilter output. A project with id 12 and boost 50.0 gives the
   * "p" filter for 12 followed by "^50.0", since concatenating a double prints 50.0.
   */
  private static final String getBoostQueryTerm(String fieldName, Object fieldValue, double boostValue)
  {
    return getFilter(fieldName, fieldValue) + '^' + boostValue;
  }
  /**
   * Reports no custom properties: any name resolves to null and the name set is empty, so only the
   * superclass's own properties are exposed.
   */
  private final class SolrQueryGetProperty
    extends SearchQuery.SearchQueryGetProperty
  {
    private SolrQueryGetProperty()
    {
      super(SolrQuery.this);
    }
    protected final String getCustomProperty(String name)
    {
      return null;
    }
    
    protected final Set<String> getCustomPropertyNames()
    {
      return Collections.emptySet();
    }
  }
  SolrQuery(Context context, ActualMode actualMode)
  {
    super(context, actualMode);
  }
  
  @Override
  public final SolrEngine getEngine()
  {
    return SolrEngine.get();
  }

  /**
   * Empty text becomes the match-all *:*. Null is passed on unchanged, and blank text such as " "
   * is not converted.
   */
  @Override
  public void setQuery(String query)
  {
    if(query != null)
    {
      if(query.isEmpty())
      {
        query = "*:*";
      }
    }
    super.setQuery(query);
  }
  
  /**
   * Exceptions from the connector are caught and handed to SolrQueryResult along with a null
   * response, so callers inspect the result for an error instead of catching one.
   */
  @Override
  public final SolrQueryResult run(CJournalRequest jrequest)
  {
    QueryResponse response;
    Exception error;
    try
    {
      response = getEngine().getSearchConnector().search(jrequest, this);
      error = null;
    }
    catch(Exception e)
    {
      response = null;
      error = e;
    }
    return new SolrQueryResult(jrequest.getContext(), this, response, error, getSdkSortOrder());
  }

  @Override
  public org.apache.solr.client.solrj.SolrQuery createQuery(CJournalRequest jrequest)
  {
    // Called before any Solr parameter is built, so anything it throws leaves no partial request
    // behind.
    checkCreateQueryX();
    
    final org.apache.solr.client.solrj.SolrQuery result = new org.apache.solr.client.solrj.SolrQuery();
    // May throw MessageException for restricted parser text; the returned text already carries the
    // boost prefix where one applies.
    final String queryText = getQueryForSolr(jrequest);
    result.setQuery(queryText);
    result.set(PARAM_NAME_DEFAULT_QUERY_JOIN_OPERATOR, "AND");
    // 100 * 1000 ms gives a 100-second time limit.
    result.setTimeAllowed(100 * 1000);//in ms
    this.applyFacetFields(result);
    this.applyFacetFilters(result);

    // In debug view, all stored fields plus the score pseudo-field are returned with result-level
    // debug output, instead of the mode's own field list.
    if(SearchEngineDebug.isDebugModeActiveForView(getEngine(), context))
    {
      result.setFields(PSEUDO_FIELD_NAME_SCORE, "*");
      result.setParam(PARAM_NAME_DEBUG, DEBUG_REQUEST_MODE_RESULTS);
    }
    else
    {
      result.setFields(this.getRequestFields());
    }
    
    // Highlighting reads the request's snippet size, so a null request must take the off branch.
    // applySolrAttributes may switch highlighting again later.
    if(jrequest == null || isAllQuery(queryText))
    {
      //do not highlight 'all' queries, nor internal ones without a request to size the snippets
      this.toggleHighlighting(jrequest, result, false);
    }
    else
    {
      this.toggleHighlighting(jrequest, result, true);
    }
    
    if(!this.isInternal())
    {
      // Access and read restrictions go in as separate filter queries, so they narrow the results
      // without changing scores.
      result.addFilterQuery(this.getAccessFilterQuery());
      result.addFilterQuery(this.getReadFilterQuery());
      if(this.mode == ActualMode.SUGGESTIONS)
      {
        // When the booster has entries, getQueryForSolr leaves out the {!boost} prefix, and
        // boosting comes from edismax's bq parameter instead.
        final String boostQuery = getBoostQuery(getSuggestionBooster(jrequest));
        if(boostQuery != null)
        {
          result.setParam(PARAM_NAME_QUERY_PARSER_TYPE, QUERY_PARSER_TYPE_EXTENDED_DISMAX);
          result.setParam(PARAM_NAME_DISMAX_BOOST_QUERY, boostQuery);
        }
      }
    }

    // types is split into a list, each entry goes through the "type" filter provider, and the
    // pieces are OR-joined. Two types give "(A OR B)" as one filter query, while a single type
    // gives just its own filter.
    if(StringUtils.isNotBlank(this.types))
    {
      final List<String> qtypes = new ArrayList<String>();
      NativeTypeConversion.string2list(this.types, qtypes);
      final String typeFilter = StringUtil.join(qtypes.stream().map(this.getFilterProvider("type")).iterator(), " OR ");
      if(qtypes.size() > 1)
      {
        // wrap multiple OR-joined type filters in parentheses
        result.addFilterQuery("(" + typeFilter + ")");
      }
      else
      {
        result.addFilterQuery(typeFilter);
      }
    }
    
    if(!this.isInternal())
    {
      this.addStatusFilters(result);
      if(!this.includeTemplates())
      {
        result.addFilterQuery("-(_template_b:true)");
      }
    }
    
    // Internal queries without a request are capped at 1,000 rows, with start left at Solr's
    // default.
    if(jrequest == null)
    {
      result.setRows(1000); // upper bound on returned rows
    }
    else
    {
      final int offset = jrequest.getResultsOffset();
      // max counts the rows after the offset: offset 20 with 50 max results gives start 20 and 30
      // rows. A zero or negative difference, or one above 1,000, falls back to 1,000 rows, and a
      // negative offset leaves start unset.
      final int max = jrequest.getMaxResults() - offset;
      if(offset >= 0)
      {
        result.setStart(offset);
      }
      if(max > 0 && max <= 1000)
      {
        result.setRows(max);
      }
      else
      {
        // never request more than 1,000 rows
        result.setRows(1000);
      }
    }
    
    // Runs last so that attribute-driven highlighting and field lists override the values set
    // above.
    if(!this.isInternal())
    {
      applySolrAttributes(jrequest, result);
    }

    Debug.extsearch.println("queryString:  ", this.query);
    Debug.extsearch.println("request:      ", result);

    return result;
  }

  protected final void addOtherUrlParameters(TractionUrl url)
  {
    // no additional URL parameters are needed
  }
  
  /**
   * Excluded statuses are negated: include=false yields "NOT " followed by the status filter for
   * status.getChar().
   */
  @Override
  protected final void addStatusFilter(org.apache.solr.client.solrj.SolrQuery query, Status status, boolean include)
  {
    final StringBuilder buffer = new StringBuilder();
    if(!include)
    {
      buffer.append("NOT ");
    }
    buffer.append(getFilter("status", status.getChar()));
    query.addFilterQuery(buffer.toString());
  }

  protected final SearchQueryGetProperty getSearchQueryGetProperty()
  {
    return new SolrQueryGetProperty();
  }
  
  /**
   * Maps sort names to signed field specs for createSortClause. "rank" becomes empty, which gives
   * no sort clause, so Solr keeps relevance order. Null becomes "" and falls to the default
   * branch, and unknown values pass through as given.
   */
  protected final String translateSortBy(String sortby)
  {
    switch(StringUtils.defaultString(sortby))
    {
    case "newest":
      return "-creationdate";
    case "oldest":
      return "+creationdate";
    case "rank":
      return "";
    default:
      return sortby;
    }
  }
  
  private final String getQueryForSolr(CJournalRequest jrequest)
  {
    final String queryText = this.getQuery();
    // Checked on the raw text, before the simple-query escaping below; a match throws a localized
    // MessageException instead of sending the query.
    if(isUnsupportedQuery(queryText))
    {
      Debug.logImportantInfo("Suppressing Apache SOLR query (by " + (context == null ? "unknown user" : context.getUser().getName()) +  ") that would have used a SOLR query parser that is supposed to be inaccessible to end users.  See CVE-2017-12629. (These queries can be enabled at your own risk by setting solr_allow_dangerous_queries=true in Traction.properties, but the corresponding query parsers may not be enabled on your SORL server.)");
      throw new MessageException(i18n.core("error_message_extsearch_query_unsupported"));
    }
    
    final String actualQuery;
    if(isAdvancedQuery())
    {
      actualQuery = this.getQuery();
    }
    else
    {
      actualQuery = this.getSimpleQueryTextForSolr();
    }
    
    // Example: in normal mode the simple query foo becomes "{!boost b=hwboost}" followed by the
    // escaped term.
    if(mode == ActualMode.SUGGESTIONS && !getSuggestionBooster(jrequest).isEmpty())
    {
      //suggestion boosting is applied through the boost query parameter instead of the boost directive
      return actualQuery;
    }
    else
    {
      return DEFAULT_BOOST_QUERY_DIRECTIVE + actualQuery;
    }
  }
  
  /**
   * Each parsed query term is escaped by the engine's query helper, and the results are joined by
   * single spaces. The match-all *:* is returned as is, because escaping would turn its colon and
   * asterisk into literals.
   */
  private final String getSimpleQueryTextForSolr()
  {
    final String rawQueryText = this.getQuery();
    if("*:*".equals(rawQueryText))
    {
      //default "no query" query (see setQuery)
      return rawQueryText;
    }
    else
    {
      return StringUtil.join(getQueryTerms().stream().map(getEngine().getQueryHelper()::getSafeLiteralQueryText).iterator(), ' ');
    }
  }
  
  /**
   * Field lists per mode: NORMAL adds the attr_* dynamic fields, SUGGESTIONS stops at text_head,
   * and INTERNAL returns only the identifiers and source.
   */
  private static final String[] RESPONSE_INCLUDE_FIELDS_NORMAL;
  private static final String[] RESPONSE_INCLUDE_FIELDS_SUGGESTIONS;
  private static final String[] RESPONSE_INCLUDE_FIELDS_INTERNAL;
  
  static
  {
    RESPONSE_INCLUDE_FIELDS_NORMAL = new String[]
    { 
      "id",
      "documentid",
      "source",
      "title",
      "text_head",
      "attr_*",
    };
    
    RESPONSE_INCLUDE_FIELDS_SUGGESTIONS = new String[]
    { 
      "id",
      "documentid",
      "source",
      "title",
      "text_head",
    };

    RESPONSE_INCLUDE_FIELDS_INTERNAL = new String[]
    { 
      "id",
      "documentid",
      "source",
    };
  }
  
  private final String[] getRequestFields()
  {
    final String[] fields;
    switch(this.mode)
    {
    case NORMAL:
      fields = RESPONSE_INCLUDE_FIELDS_NORMAL;
      break;
    case SUGGESTIONS:
      fields = RESPONSE_INCLUDE_FIELDS_SUGGESTIONS;
      break;
    case INTERNAL:
      fields = RESPONSE_INCLUDE_FIELDS_INTERNAL;
      break;
    
    default:
      throw new MatchException(null, null);
    
    }
    return fields;
  }
  
  /**
   * Facets are requested in normal mode or when facets were set explicitly. The requested names
   * are copied, in the set's iteration order, into the array SolrJ takes.
   */
  private final void applyFacetFields(org.apache.solr.client.solrj.SolrQuery request)
  {
    if(this.mode == ActualMode.NORMAL || this.facets != null)
    {
      final Set<String> asSet = this.getRequestedFacetNames();
      final String[] asArray = new String[asSet.size()];
      int i = 0;
      for(String rawFieldName : asSet)
      {
        asArray[i++] = rawFieldName;
      }
      request.addFacetField(asArray);
    }
  }
  
  /**
   * Each SearchFilter becomes one filter query. ALL joins the encoded terms as a conjunction, NONE
   * negates that conjunction with "NOT ", and ANY builds a disjunction; a null result from the
   * join drops the filter.
   */
  private final void applyFacetFilters(org.apache.solr.client.solrj.SolrQuery request)
  {
    final ArrayList<String> useFilters = new ArrayList<String>();
    
    boolean hasCustomDateFilter = false;
    for(SearchFilter filter : this.filters)
    {
      final String filterStr;
      final Iterator<String> filterTermIter = filter.getFilterTerms().stream().map(SearchFilterTerm::getEncoding).iterator();
      switch(filter.getType())
      {
      case ALL:
        filterStr = getQueryConjunction(filterTermIter);
        break;
      case NONE: {
        final String conjunction = getQueryConjunction(filterTermIter);
        filterStr = conjunction == null ? null : "NOT " + conjunction;
        break;
      }
      case ANY:
        filterStr = getQueryDisjunction(filterTermIter);
        break;
        
      default:
        throw new MatchException(null, null);
      
      }
      if(filterStr == null) 
      {
        continue;
      }
      else
      {
        useFilters.add(filterStr);
      }
      
      // Any filter naming creationdate: counts as a custom date filter, and it suppresses the
      // range built from start and end, so only the caller's date filter applies.
      if(!hasCustomDateFilter)
      {
        if(filterStr.contains("creationdate:"))
        {
          hasCustomDateFilter = true;
        }
      }
    }
    
    // createDateRangeFilterEncoding may return null, in which case no date filter is added.
    if(!hasCustomDateFilter)
    {
      //add date filter, if it resolves to anything non-trivial
      CollectionsUtil.addIfNotNull(createDateRangeFilterEncoding(this.start, this.end), useFilters);
    }
    
    // All strings are passed in one call, and each becomes its own fq parameter.
    if(!useFilters.isEmpty())
    {
      request.addFilterQuery(useFilters.toArray(new String[useFilters.size()]));
    }
  }
  
  private final void applySolrAttributes(CJournalRequest jrequest, org.apache.solr.client.solrj.SolrQuery result)
  {
    // Without attributes, only the sortby field is applied as a sort.
    if(attributes == null)
    {
      addSort(result, this.sortby);
      return;
    }

    // Results sharing a __signature value are collapsed unless showDuplicates has any non-empty
    // value, even "false".
    if(!hasNonEmptyAttributeValue("showDuplicates"))
    {
      result.addFilterQuery("{!collapse field=__signature}");
    }
    if(hasNonEmptyAttributeValue("debug"))
    {
      result.setShowDebugInfo(attr2boolean("debug"));
    }
    if(hasNonEmptyAttributeValue("distrib"))
    {
      result.setDistrib(attr2boolean("distrib"));
    }
    
    // Sort clauses from "sort" are added first, so they outrank sortby. When the sortby field is
    // set, it replaces the sortby attribute.
    attributes.foreachSplitValue("sort", new AddSortFromAttributes(result));
    //interpret 'sortby' by appending to sorts
    if(StringUtils.isBlank(this.sortby))
    {
      attributes.foreachSplitValue("sortby", new AddSortFromAttributes(result));
    }
    else
    {
      addSort(result, this.sortby);
    }
    
    if(hasNonEmptyAttributeValue("highlight"))
    {
      this.toggleHighlighting(jrequest, result, attr2boolean("highlight"));
    }

    // Values keep their first-seen order with duplicates dropped, and they replace the field list
    // set earlier in createQuery.
    if(hasNonEmptyAttributeValue("fields"))
    {
      final Set<String> reqFields = new LinkedHashSet<String>();
      attributes.foreachSplitValue("fields", reqFields::add);
      if(!reqFields.isEmpty())
      {
        result.setFields(reqFields.toArray(new String[reqFields.size()]));
      }
    }
  }
  
  private static final String PARAM_NAME_QUERY_PARSER_TYPE = "defType";
  private static final String QUERY_PARSER_TYPE_EXTENDED_DISMAX = "edismax";
  
  private static final String PARAM_NAME_DISMAX_BOOST_QUERY = "bq";
  
  private static final String PSEUDO_FIELD_NAME_SCORE = "score";
  private static final String PARAM_NAME_DEBUG = "debug";
  private static final String DEBUG_REQUEST_MODE_RESULTS = "results";
  private static final String PARAM_NAME_DEFAULT_QUERY_JOIN_OPERATOR = "q.op";
  
  private static final String PARAM_HIGHLIGHTING = "hl";
  
  /**
   * Parameter names are namespaced under hl with the '.' separator, following Solr's highlighting
   * parameter names.
   */
  private static final String PARAM_HIGHLIGHTING_METHOD = SimplePropertyNameMapper.ns(PARAM_HIGHLIGHTING, "method", PARAMETER_NAMESPACE_SEPARATOR);
  
  private static final String PARAM_HIGHLIGHTING_FIELDS = SimplePropertyNameMapper.ns(PARAM_HIGHLIGHTING, "fl", PARAMETER_NAMESPACE_SEPARATOR); //space or comma delimited
  
  private static final String PARAM_HIGHLIGHTING_TAG_PRE = SimplePropertyNameMapper.ns(PARAM_HIGHLIGHTING, "tag.pre", PARAMETER_NAMESPACE_SEPARATOR);
  private static final String PARAM_HIGHLIGHTING_TAG_POST = SimplePropertyNameMapper.ns(PARAM_HIGHLIGHTING, "tag.post", PARAMETER_NAMESPACE_SEPARATOR);
  
  private static final String PARAM_HIGHLIGHTING_FRAGMENT_SIZE = SimplePropertyNameMapper.ns(PARAM_HIGHLIGHTING, "fragsize", PARAMETER_NAMESPACE_SEPARATOR);
  private static final String PARAM_HIGHLIGHTING_SNIPPET_COUNT = SimplePropertyNameMapper.ns(PARAM_HIGHLIGHTING, "snippets", PARAMETER_NAMESPACE_SEPARATOR);

  private static final String PARAM_HIGHLIGHTING_BREAK_ITERATOR_NS = SimplePropertyNameMapper.ns(PARAM_HIGHLIGHTING, "bs", PARAMETER_NAMESPACE_SEPARATOR);
  private static final String PARAM_HIGHLIGHTING_BREAK_ITERATOR_TYPE = SimplePropertyNameMapper.ns(PARAM_HIGHLIGHTING_BREAK_ITERATOR_NS, "type", PARAMETER_NAMESPACE_SEPARATOR);
  
  
  private static final String PARAM_HIGHLIGHTING_ENCODER = SimplePropertyNameMapper.ns(PARAM_HIGHLIGHTING, "encoder", PARAMETER_NAMESPACE_SEPARATOR);
  
  private static final String PARAM_HIGHLIGHTING_MAXIMUM_ANALYZE_CHARS = SimplePropertyNameMapper.ns(PARAM_HIGHLIGHTING, "maxAnalyzedChars", PARAMETER_NAMESPACE_SEPARATOR);

  /**
   * When active, it reads jrequest's default snippet size, so jrequest must be non-null. The
   * fragment size comes from that snippet size and the other settings from the engine's highlight
   * options. When inactive, hl is set to false explicitly.
   */
  private final void toggleHighlighting(CJournalRequest jrequest, org.apache.solr.client.solrj.SolrQuery request, boolean active)
  {
    if(active)
    {
      final SnippetSize size = jrequest.getDefaultSnippetSize();
      
      request.setParam(PARAM_HIGHLIGHTING, true);
      final HighlightOptions options = this.getEngine().getSearchConfig().getHighlightOptions();
      request.setParam(PARAM_HIGHLIGHTING_METHOD, options.getMethod().getParamValue());
      request.setParam(PARAM_HIGHLIGHTING_FIELDS, "text");
      request.setParam(PARAM_HIGHLIGHTING_TAG_PRE, options.getMarkupBeforeHit());
      request.setParam(PARAM_HIGHLIGHTING_TAG_POST, options.getMarkupAfterHit());
      request.setParam(PARAM_HIGHLIGHTING_FRAGMENT_SIZE, String.valueOf(size.getMaxResultLength()));
      request.setParam(PARAM_HIGHLIGHTING_SNIPPET_COUNT, String.valueOf(options.getSnippetCount()));
      request.setParam(PARAM_HIGHLIGHTING_BREAK_ITERATOR_TYPE, options.getBreakIteratorType().value());
      request.setParam(PARAM_HIGHLIGHTING_ENCODER, options.getEncodingType().value());
      final int maxAnalyzedChars = options.getMaximumAnalyzedCharacters();
      if(maxAnalyzedChars > 0)
      {
        //only override the server default when a positive limit is configured
        request.setParam(PARAM_HIGHLIGHTING_MAXIMUM_ANALYZE_CHARS, String.valueOf(maxAnalyzedChars));
      }
    }
    else
    {
      request.setParam(PARAM_HIGHLIGHTING, false);
    }
  }
  
  /**
   * Uses this class's BOOSTS table for the superclass's booster computation.
   */
  private final DefaultSuggestionBooster getSuggestionBooster(CJournalRequest jrequest)
  {
    return super.getSuggestionBooster(jrequest, BOOSTS);
  }
}
