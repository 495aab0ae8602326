/*
 * Builds one page's Atom query URL from the query text, page size, skip and market, fetches it
 * with HTTP Basic authentication that uses the app id as both user and password, and parses each
 * entry's content properties into image results. doQuery clears the previous result first and
 * leaves it null on a non-200 status, on any exception, or once cancelled. cancelQuery sets a flag
 * that never resets and aborts a request in flight from a new thread.
 */
package net.billylieurance.azuresearch;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import android.util.Log;

import to.typing.Config;

/**
 * Stand-in for azure-bing-search-java's image query (the Bing Search API on Azure Marketplace),
 * with the cancel that the app's fork of it added. The feed's base URL is the app's setting
 * Config.BING_SEARCH_URL. doQuery fetches one page as Atom,
 * GET base/Image?Query='q'&$top=perPage[&$skip=skip][&Market='m']&$format=Atom with HTTP Basic
 * authentication appid:appid, and parses each entry into an {@link AzureSearchImageResult}. On any
 * failure, or once cancelled, the query result stays null.
 */
public class AzureSearchImageQuery {

    private static final String TAG = "AzureSearchImageQuery";

    private String mAppid;
    private String mQuery;
    private String mMarket = "";
    private Integer mPerPage = 15;
    private Integer mSkip = 0;
    private AzureSearchResultSet<AzureSearchImageResult> mQueryResult;
    private volatile HttpGet mCurrentRequest;
    private volatile boolean mCancelled;

    public void setAppid(String appid) {
        mAppid = appid;
    }

    public void setQuery(String query) {
        mQuery = query;
    }

    public void setMarket(String market) {
        mMarket = market;
    }

    public Integer getPerPage() {
        return mPerPage;
    }

    public void setPerPage(Integer perPage) {
        mPerPage = perPage;
    }

    public Integer getSkip() {
        return mSkip;
    }

    public void setSkip(Integer skip) {
        mSkip = skip;
    }

    /** Moves on to the next page: skips one more page of results. */
    public void nextPage() {
        mSkip = mSkip + mPerPage;
    }

    public AzureSearchResultSet<AzureSearchImageResult> getQueryResult() {
        return mQueryResult;
    }

    public void doQuery() {
        mQueryResult = null;
        if (mCancelled) {
            return;
        }
        try {
            StringBuilder url = new StringBuilder(Config.BING_SEARCH_URL).append("/Image?Query=")
                    .append(URLEncoder.encode("'" + mQuery + "'", "UTF-8").replace("+", "%20")).append("&$top=").append(mPerPage);
            if (mSkip != null && mSkip > 0) {
                url.append("&$skip=").append(mSkip);
            }
            if (mMarket != null && mMarket.length() > 0) {
                url.append("&Market=").append(URLEncoder.encode("'" + mMarket + "'", "UTF-8").replace("+", "%20"));
            }
            url.append("&$format=Atom");
            HttpGet get = new HttpGet(url.toString());
            get.addHeader("Accept", "application/xml");
            get.addHeader(new BasicScheme().authenticate(new UsernamePasswordCredentials(mAppid, mAppid), get));
            mCurrentRequest = get;
            if (mCancelled) {
                return;
            }
            HttpResponse response = new DefaultHttpClient().execute(get);
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                Log.w(TAG, "search answered " + status);
                return;
            }
            InputStream in = response.getEntity().getContent();
            try {
                AzureSearchResultSet<AzureSearchImageResult> result = parse(in);
                if (!mCancelled) {
                    mQueryResult = result;
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "search failed" + (mCancelled ? " (cancelled)" : ""), e);
        } finally {
            mCurrentRequest = null;
        }
    }

    /** Cancels the query for good; a request in flight is aborted on another thread. */
    public void cancelQuery() {
        mCancelled = true;
        final HttpGet running = mCurrentRequest;
        if (running != null) {
            new Thread("CancelQueryTask") {
                @Override
                public void run() {
                    running.abort();
                }
            }.start();
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    private static AzureSearchResultSet<AzureSearchImageResult> parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(in);
        AzureSearchResultSet<AzureSearchImageResult> result = new AzureSearchResultSet<AzureSearchImageResult>();
        NodeList entries = doc.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element content = child((Element) entries.item(i), "content");
            Element properties = content == null ? null : child(content, "properties");
            if (properties != null) {
                result.addResult(new AzureSearchImageResult(properties));
            }
        }
        return result;
    }

    /** The first child element whose name, without its prefix, is localName. */
    static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String name = n.getNodeName();
                if (name.substring(name.indexOf(':') + 1).equals(localName)) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent();
    }
}
