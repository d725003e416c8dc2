/*
 * Supplies Solr-specific query syntax checks on top of the shared query helper: it recognises
 * boolean operator words and symbols, detects Solr special characters, and escapes them.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.util.StringEscapeUtil;

import core.traction.sdk.search.DefaultQueryHelper;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public final class SolrQueryHelper
  extends DefaultQueryHelper
{
  public static final SolrQueryHelper createInstance(SolrEngine engine)
  {
    // A null engine fails immediately with a NullPointerException whose message is "SolrEngine".
    return new SolrQueryHelper(Objects.requireNonNull(engine, "SolrEngine"));
  }
  
  private final SolrEngine engine;
  private SolrQueryHelper(SolrEngine engine)
  {
    this.engine = engine;
  }
  
  /**
   * Matches the OR and AND keywords regardless of case, the symbols || and &&, and whatever
   * OPERATOR_NOT accepts. Null or empty text is never a keyword.
   */
  public final boolean isKeywordOrSymbol(String text)
  {
    if(StringUtils.isEmpty(text)) 
    {
      return false;
    }
    
    if(SearchExpressionBuilder.StandardBinaryOperator.OR.getKeyword().equalsIgnoreCase(text) || "||".equals(text))
    {
      return true;
    }
    
    if(SearchExpressionBuilder.StandardBinaryOperator.AND.getKeyword().equalsIgnoreCase(text) || "&&".equals(text))
    {
      return true;
    }
    
    if(SearchExpressionBuilder.OPERATOR_NOT.matchesAsKeywordOrSymbol(text))
    {
      return true;
    }
    
    return false;
  }

  /**
   * True when any character of the set occurs; null text returns false, per
   * StringUtils.containsAny.
   */
  public final boolean containsSpecialCharacters(String queryText)
  {
    return StringUtils.containsAny(queryText, SPECIAL_CHARACTERS);
  }
  
  public final String getEscapedText(String queryText)
  {
    return StringEscapeUtil.escapeMultipleCharacters(queryText, SPECIAL_CHARACTERS);
  }
  
  /**
   * Characters with special meaning in Solr's standard query syntax. The check and the escaping
   * both use this one set, so they stay consistent.
   */
  private static final String SPECIAL_CHARACTERS = "+-!(){}[]^\"~*?:/";
}
