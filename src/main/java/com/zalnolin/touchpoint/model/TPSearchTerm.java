package com.zalnolin.touchpoint.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the user searches for and how (TPLibrary.documentsWithTitleContainingSearchTerm): the
 * whole text as one phrase (Exact), any of its words (Any) or all of its words (All).
 */
public class TPSearchTerm {

    public enum SearchType {
        SearchTypeExact,
        SearchTypeAny,
        SearchTypeAll
    }

    private final String searchString;
    private final SearchType searchType;

    public TPSearchTerm(String searchString, SearchType searchType) {
        this.searchString = searchString;
        this.searchType = searchType;
    }

    public String searchString() { return searchString; }

    public SearchType searchType() { return searchType; }

    /**
     * The words of the search string, lowercased, e.g. "Heart  Rate" gives [heart, rate].
     */
    public List<String> terms() {
        List<String> terms = new ArrayList<String>();
        for (String term : searchString.trim().toLowerCase(Locale.getDefault()).split("\\s+")) {
            if (term.length() > 0) {
                terms.add(term);
            }
        }
        return terms;
    }
}
