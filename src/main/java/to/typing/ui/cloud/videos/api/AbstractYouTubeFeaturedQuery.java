/*
 * Runs one request against a YouTube GData standard feed, parses the Atom XML reply into a
 * YouTubeFeaturedResultSet and keeps paging state between calls. doQuery builds the URI, or reuses
 * a stored next-page link, and sends it with the app key header. It then hands each entry element
 * to the subclass's parseEntry while reading paging links and OpenSearch counters from the feed.
 * Results, the raw Document and the HTTP response are left in fields for getters to read after
 * doQuery returns. Call nextPage between doQuery calls to follow the feed's next link; cancelQuery
 * can abort the request stored while doQuery runs.
 */
package to.typing.ui.cloud.videos.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import to.typing.Config;
import to.typing.util.C9IMAsyncTask;

public abstract class AbstractYouTubeFeaturedQuery<ResultT> {
	/**
	 * Start indexes in the feed are 1-based, so the first page starts at 1, not 0.
	 */
	public static final int BASE_INDEX = 1;
	public static final String YOUTUBE_SEARCH_AUTHORITY = "gdata.youtube.com";
	public static final String YOUTUBE_SEARCH_PATH = "/feeds/api/videos";
	public static final String YOUTUBE_SEARCH_SCHEME = "https";
	public static final Integer YOUTUBE_SEARCH_PORT = 443;

	private String _appid;
	private String _query;
	private Integer _perPage = 15;
	private Integer _startIndex = BASE_INDEX;
	/**
	 * Stays 0 until a parsed feed carries an openSearch:totalResults element.
	 */
	private Integer _totalResults = 0;
	/**
	 * When false, doQuery skips XML parsing and leaves the response body unread in _resEntity for
	 * the caller.
	 */
	private Boolean _processHTTPResults = true;
	private YouTubeFeaturedResultSet<ResultT> _queryResult;
	private Document _rawResult;

	private Integer _version = 2;
	private Integer _videoFormat = 5;
	private String _restriction = null;
	private boolean _allowPaidContent = false;

	/**
	 * Holds the request only while doQuery is running it, so cancelQuery has something to abort;
	 * doQuery clears it when it finishes.
	 */
	private HttpGet mCurrentHttpRequest = null;
	/**
	 * Nothing in this class sets it back to false, so after one cancel every later cancelQuery
	 * call returns at once.
	 */
	private boolean mCancelled = false;

	protected HttpEntity _resEntity;
	protected HttpResponse _responsePost;
	protected HttpHost _targetHost = new HttpHost(YOUTUBE_SEARCH_AUTHORITY, YOUTUBE_SEARCH_PORT, YOUTUBE_SEARCH_SCHEME);
	protected BasicScheme _basicAuth = new BasicScheme();
	protected BasicHttpContext _localcontext = new BasicHttpContext();
	
	/**
	 * Hrefs of the rel="next" and rel="previous" links from the last parsed feed; null when that
	 * feed had none.
	 */
	private String _nextLink = null;
	private String _previousLink = null;
	
	/**
	 * When non-null, doQuery requests this URI verbatim instead of building one; only nextPage
	 * changes it, so repeated doQuery calls fetch the same page.
	 */
	private String _nextPage = null;


	/**
	 * @return the _responsePost
	 */
	public HttpResponse getResponsePost() {
		return _responsePost;
	}
	/**
	 * @param responsePost the _responsePost to set
	 */
	protected void setResponsePost(HttpResponse responsePost) {
		this._responsePost = responsePost;
	}
	/**
	 * @return the _resEntity
	 */
	public HttpEntity getResEntity() {
		return _resEntity;
	}
	/**
	 * @param resEntity the _resEntity to set
	 */
	protected void setResEntity(HttpEntity resEntity) {
		this._resEntity = resEntity;
	}
	
	
	/**
	 * @return the _queryResult
	 */
	public YouTubeFeaturedResultSet<ResultT> getQueryResult() {
		return _queryResult;
	}

	/**
	 * @param queryResult the _queryResult to set
	 */
	protected void setQueryResult(YouTubeFeaturedResultSet<ResultT> queryResult) {
		this._queryResult = queryResult;
	}
	
	/**
	 * @return the _rawResult
	 */
	public Document getRawResult() {
		return _rawResult;
	}

	/**
	 * @param result the _rawResult to set
	 */
	protected void setRawResult(Document result) {
		this._rawResult = result;
	}
	
	public String getPath(){
		return YOUTUBE_SEARCH_PATH;
	}
	
	/**
	 * @return the _query
	 */
	public String getQuery() {
		return _query;
	}

	/**
	 * @param query the _query to set
	 */
	public void setQuery(String query) {
		this._query = query;
	}

	/**
	 * @return the _perPage
	 */
	public Integer getPerPage() {
		return _perPage;
	}

	/**
	 * @param perPage the _perPage to set
	 */
	public void setPerPage(Integer perPage) {
		this._perPage = perPage;
	}

	/**
	 * @return the _startIndex
	 */
	public Integer getStartIndex() {
		return _startIndex;
	}

	/**
	 * @param startIndex the _startIndex to set
	 */
	public void setStartIndex(Integer startIndex) {
		this._startIndex = startIndex;
	}
	
	public Integer getTotalResults(){
		return _totalResults;
	}
	
	public Integer getVersion() {
		return _version;
	}

	public void setVersion(Integer version) {
		this._version = version;
	}

	public String getRestriction() {
		return _restriction;
	}

	public void setRestriction(String restriction) {
		this._restriction = restriction;
	}

	public Integer getVideoFormat() {
		return _videoFormat;
	}

	public void setVideoFormat(Integer videoFormat) {
		this._videoFormat = videoFormat;
	}

	public boolean allowPaidContent() {
		return _allowPaidContent;
	}

	public void setAllowPaidContent(boolean allow) {
		_allowPaidContent = allow;
	}

	/**
	 * Joins the settings as name=value pairs in a fixed order and appends values as they are, with
	 * no URL encoding. A null start index, restriction or format drops that pair, while a null
	 * query, version or page size prints as "null". With the defaults and query "cats" the result
	 * is "v=2&q=cats&start-index=1&max-results=15&format=5&paid-content=false".
	 */
	public String getUrlQuery(){
		StringBuilder sb = new StringBuilder();
		sb.append("v");
		sb.append("=");
		sb.append(_version);
		sb.append("&");
		sb.append("q");
		sb.append("=");
		sb.append(_query);
		if(_startIndex != null){
			sb.append("&");
			sb.append("start-index");
			sb.append("=");
			sb.append(_startIndex);
		}
		sb.append("&");
		sb.append("max-results");
		sb.append("=");
		sb.append(getPerPage());
		if(_restriction != null){
			sb.append("&");
			sb.append("restriction");
			sb.append("=");
			sb.append(_restriction);
		}
		if(_videoFormat != null){
			sb.append("&");
			sb.append("format");
			sb.append("=");
			sb.append(_videoFormat);
		}
		sb.append("&");
		sb.append("paid-content");
		sb.append("=");
		sb.append(_allowPaidContent ? "true" : "false");
		return sb.toString();
	}
	
	/**
	 * The name is pasted directly after the most_popular path segment, so it must supply its own
	 * separator and use only URI-legal characters; a name such as "_Music" yields
	 * .../most_popular_Music?v=2&....
	 */
	public void doQuery(String name) {
		YouTubeFeaturedResultSet<ResultT> queryResult = null;
		// Clearing the previous result first means any failure below leaves getQueryResult
		// returning null rather than an older page.
		_queryResult = queryResult;
		DefaultHttpClient httpclient = new DefaultHttpClient();

		URI uri;
		try {
			if(_nextPage != null){
				uri = new URI(_nextPage);
			} else {
				String full_path = getQueryPath();
				String full_query = getUrlQuery();
				// A name with characters illegal in a URI throws URISyntaxException, which is
				// printed; the method then returns with no result.
				uri = new URI(Config.YOUTUBE_FEED_URL + "/feeds/api/standardfeeds/pt/most_popular" + name + "?v=2&time=today&max-results=25&format=5&restriction=pt&paid-content=false");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			httpclient.getConnectionManager().shutdown();
			return;
		}
		HttpGet httpget = new HttpGet(uri);
		mCurrentHttpRequest = httpget;
		// With no app id set, the header value becomes "key=null".
		httpget.addHeader("X-GData-Key", "key=" + getAppid());

		try {
			// Blocks until the response arrives; an abort from cancelQuery during this call comes
			// back as an IOException, caught below.
			HttpResponse response = httpclient.execute(httpget);
			_responsePost = response;
			HttpEntity resEntity = response.getEntity();
			_resEntity = resEntity;

			Document result;
			if(getProcessHTTPResults()){
				result = loadXMLFromStream(resEntity.getContent());
				_rawResult = result;
				if (result != null) {
					String rootName = result.getNodeName();
					// DOM always names a Document node "#document", so this holds for any document
					// the parser returned.
					if (rootName.equals("#document")) {
						NodeList topNodes = result.getChildNodes();
						for (int topIndex = 0; topIndex < topNodes.getLength(); topIndex++) {
							Node topNode = topNodes.item(topIndex);
							String topName = topNode.getNodeName();
							// The default DocumentBuilderFactory is not namespace-aware, so node
							// names are the prefixed names as written in the XML, which is why
							// "openSearch:totalResults" is matched literally.
							if (topName.equals("feed")) {
								queryResult = new YouTubeFeaturedResultSet<ResultT>();
								_queryResult = queryResult;
								// Links are reset for each feed, so a last page without a next
								// link makes hasNext return false.
								_nextLink = null;
								_previousLink = null;
								NodeList feedChildren = topNode.getChildNodes();
								for (int childIndex = 0; childIndex < feedChildren.getLength(); childIndex++) {
									Node child = feedChildren.item(childIndex);
									String childName = child.getNodeName();
									if (childName.equals("link")) {
										NamedNodeMap attributes = child.getAttributes();
										if (attributes != null) {
											Node relAttr = attributes.getNamedItem("rel");
											if(relAttr != null){
												String rel = relAttr.getNodeValue();
												if(rel.equals("next")){
													_nextLink = attributes.getNamedItem("href").getNodeValue();
												} else if(rel.equals("previous")){
													_previousLink = attributes.getNamedItem("href").getNodeValue();
												}
											}
										}
									} else if (childName.equals("entry")) {
										// Entries are added in document order; a null from
										// parseEntry skips that entry without stopping the loop.
										ResultT r = parseEntry(child);
										if (r != null) {
											queryResult.addResult(r);
										}
									} else if (childName.equals("openSearch:totalResults")) {
										// Non-numeric text throws NumberFormatException, which
										// none of the catch blocks below handle, so it reaches the
										// caller.
										_totalResults = Integer.parseInt(child.getTextContent());
									} else if (childName.equals("openSearch:startIndex")) {
										// Overwrites the caller's start index with the value the
										// server reports for this page.
										_startIndex = Integer.parseInt(child.getTextContent());
									}
								}
								// Only the first feed element is read; a well-formed XML document
								// has just one root element anyway.
								break;
							} else if (topName.equals("entry")) {
								System.out.println("how did I get here?");
								// A root entry element ends the scan without creating a result
								// set, so _queryResult stays null.
								break;
							}
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
		}
		// Cleared before returning so that a later cancelQuery does nothing once this request is
		// over.
		mCurrentHttpRequest = null;
		// When the entity is left for the caller to consume, the connection must stay open.
		if(getProcessHTTPResults()){
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Cancels a HTTPRequest if it's currently executing
	 */
	public void cancelQuery() {
		HttpGet request = mCurrentHttpRequest;
		// Returns when no request is stored or a cancel has already started, so abort is requested
		// at most once for this object.
		if (request == null || mCancelled) {
			return;
		}
		mCancelled = true;

		C9IMAsyncTask<HttpGet, Void, Void> cancelTask = new C9IMAsyncTask<HttpGet, Void, Void>() {
			@Override
			protected Void doInBackground() {
				HttpGet task = getParams()[0];
				task.abort();
				return null;
			}
			@Override
			protected void onPostExecute(Exception ex, Void result) {}
		};

		cancelTask.setTaskName("CancelQueryTask");
		// The request captured above is handed to the task, whose doInBackground reads it back
		// through getParams and aborts it.
		cancelTask.start(new HttpGet[]{request});
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Parses the stream into a DOM Document; on any I/O, SAX or parser-configuration error it
	 * prints the failure and returns null, which doQuery treats as no result.
	 */
	private static Document loadXMLFromStream(InputStream is) {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DTDs so the feed cannot pull in external entities
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException unsupported) {
				// Parsers that reject this feature still get entity expansion turned off, though a
				// DOCTYPE declaration is then accepted.
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(is);
			return doc;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			// Parse errors also print where in the input they occurred; a DOCTYPE in the feed ends
			// up here when the feature above was accepted.
			if (e instanceof SAXParseException) {
				SAXParseException spe = (SAXParseException) e;
				System.out.println("File: " + spe.getSystemId());
				System.out.println("Public: " + spe.getPublicId());
				System.out.println("Line: " + spe.getLineNumber());
				System.out.println("Col: " + spe.getColumnNumber());
			}
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * doQuery calls this on each request that is not following a stored next link.
	 */
	public abstract String getQueryPath();

	/**
	 * Turns one entry element into a result; returning null leaves that entry out of the set.
	 */
	public abstract ResultT parseEntry(Node n);

	public String getAppid() {
		return _appid;
	}

	public void setAppid(String appid) {
		this._appid = appid;
	}

	/**
	 * @return the _processHTTPResults
	 */
	public Boolean getProcessHTTPResults() {
		return _processHTTPResults;
	}

	/**
	 * @param processHTTPResults the _processHTTPResults to set
	 */
	public void setProcessHTTPResults(Boolean processHTTPResults) {
		this._processHTTPResults = processHTTPResults;
	}	
	
	public String getNextLink(){
		return _nextLink;
	}
	
	public String getPreviousLink(){
		return _previousLink;
	}
	
	/**
	 * Copies the latest next link into the URI that doQuery will use; if there is no next link
	 * this sets null, so the following doQuery builds a first-page URI again.
	 */
	public void nextPage(){
		_nextPage = _nextLink;
	}
	
	/**
	 * True only when the last parsed feed had a rel="next" link.
	 */
	public boolean hasNext(){
		return _nextLink != null;
	}
	
}
