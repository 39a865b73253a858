package com.fenvaza.search.lucene;

import java.util.HashSet;
import java.util.StringTokenizer;

public class LuceneKeyWordsUtil {

    private static final LuceneKeyWordsUtil instance= new LuceneKeyWordsUtil();

    private HashSet<String> keywordsList = new HashSet();

    private LuceneKeyWordsUtil() {
        keywordsList.add("AND");
        keywordsList.add("OR");
        keywordsList.add("NOT");
        keywordsList.add("TO");
    }

    /**
     * In order for all your interim lucene query handling to be symetrical, terms from queries will
     * be processed with the lowercase filter. And in order to avoid searches failing because
     * something was indexed with a capital in it, the indexing and searching will both be handled
     * with lowercase.
     */
    public String process(String terms) {
        StringTokenizer st = new StringTokenizer(terms, " ");
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // Operators are matched in any case but kept as typed, so "and" stays "and". Every
            // other token is lowercased to match content lowercased by prepare4Index.
            if (keywordsList.contains(token.toUpperCase())) {
                sb.append(token);
            } else {
                sb.append(token.toLowerCase());
            }
            sb.append(" ");
        }

        // trim drops the trailing space added after the last token. Input of only spaces gives "".
        return sb.toString().trim();
    }

    public String prepare4Index(String content){
        
        // Match the query analyzer's expectations
        if (content != null)
            content = content.toLowerCase();
        
        return content;
    }

    public static LuceneKeyWordsUtil getInstance() {        
        return instance;
    }

    /**
     * Returns the live set, so a caller that adds to it changes what process keeps unlowercased.
     */
    public HashSet<String> getKeywordsList() {
        return keywordsList;
    }
}
