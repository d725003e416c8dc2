/*
 * Describes how Solr search highlighting is set up: the highlighter method, break iterator,
 * encoding, snippet count, analysis limit and the markup wrapped around each hit. Only the snippet
 * count and the analysis limit have no default and must be supplied by implementations.
 */
package com.bralatix.search.solr;

import com.google.common.annotations.Beta;
import com.tractionsoftware.commons.util.ObjectsUtil;

import org.apache.commons.lang3.StringUtils;

@Beta
public interface HighlightOptions {
    public enum Method {
        UNIFIED("unified"),
        ORIGINAL("original"),
        FAST_VECTOR("fastVector");

        private final String paramValue;

        /**
         * Blank input gives UNIFIED. "fastVector" is matched here without regard to case because
         * its parameter value differs from the constant name FAST_VECTOR. Any other name goes to
         * ObjectsUtil.enumFromString with UNIFIED as the fallback argument.
         */
        public static final Method fromString(String methodName) {
            if (StringUtils.isBlank(methodName)) {
                return UNIFIED;
            }
            
            if (FAST_VECTOR.paramValue.equalsIgnoreCase(methodName)) {
                return FAST_VECTOR;
            }
            
            return ObjectsUtil.enumFromString(Method.class, methodName, Method.UNIFIED);
        }
        
        private Method(String paramValue) {
            this.paramValue = paramValue;
        }
        
        public final String getParamValue() {
            return this.paramValue;
        }
    }
    
    public enum BreakIteratorType {
        SEPARATOR, SENTENCE, WORD, CHARACTER, LINE, WHOLE;
        
        /**
         * Returns the constant name unchanged, so SENTENCE yields "SENTENCE".
         */
        public final String value() {
            return this.name();
        }
    }
    
    public enum EncodingType {
        NONE(""), HTML, XML;
        
        private final String value;
        
        private EncodingType() {
            this(null);
        }
        
        private EncodingType(String value) {
            this.value = value;
        }
        
        /**
         * HTML and XML are built with the no-argument constructor and so report their lowercased
         * name, such as "html"; NONE reports its explicit stored value instead.
         */
        public final String value() {
            if (this.value == null) {
                return this.name().toLowerCase();
            }

            return this.value.toLowerCase();
        }
    }

    public default Method getMethod() {
        return Method.UNIFIED;
    }
    
    public default BreakIteratorType getBreakIteratorType() {
        return BreakIteratorType.WORD;
    }
    
    public default EncodingType getEncodingType() {
        return EncodingType.HTML;
    }
    
    public int getSnippetCount();
    public int getMaximumAnalyzedCharacters();
    
    public default String getMarkupBeforeHit() {
        return "<b>";
    }
    
    public default String getMarkupAfterHit() {
        return "</b>";
    }
}
