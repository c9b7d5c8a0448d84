package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchStringValue;
import com.selmevia.insight.core.domain.search.SearchValue;

import java.util.List;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

/**
 * Stand-in for the insight platform's LuceneSearchCriteriaParserDeprecated: a media search's
 * criteria as one Lucene query.
 */
public class LuceneSearchCriteriaParserDeprecated {

    private static final LuceneSearchCriteriaParserDeprecated INSTANCE = new LuceneSearchCriteriaParserDeprecated();

    public static LuceneSearchCriteriaParserDeprecated getInstance() {
        return INSTANCE;
    }

    /**
     * Every string value must match in its field, and the media must be one of the specific ids
     * (on id_sortable) when any are given; criteria asking nothing match everything. A value is
     * read in the query syntax with its tildes carried as 0x7e, so that they come back as fuzzy or
     * proximity operators while the tildes of ids stay literal.
     */
    public Query parse(MediaSearchCriteria criteria) throws ParseException {
        BooleanQuery query = new BooleanQuery();
        for (SearchFieldValue sfv : criteria.getSearchFieldValues()) {
            QueryParser parser = new QueryParser(Version.LUCENE_36, sfv.getFieldName(), new WhitespaceAnalyzer(Version.LUCENE_36));
            for (SearchValue sv : sfv.getSearchValues()) {
                if (sv instanceof SearchStringValue) {
                    query.add(parser.parse(((SearchStringValue) sv).getStringValue().replace("~", "0x7e")), Occur.MUST);
                }
            }
        }
        List<String> ids = criteria.getSpecificMediaIds();
        if (ids != null && !ids.isEmpty()) {
            BooleanQuery idQuery = new BooleanQuery();
            for (String id : ids) {
                idQuery.add(new TermQuery(new Term("id_sortable", id)), Occur.SHOULD);
            }
            query.add(idQuery, Occur.MUST);
        }
        return query.clauses().isEmpty() ? new MatchAllDocsQuery() : query;
    }
}
