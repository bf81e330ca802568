/*
 * Loads CMS content as XML and feeds it through SAX callbacks into this handler, which buffers
 * element text for subclasses to read through getText and report success through setParsed.
 * loadData picks the source: stored server text, a fresh server parse, or a bundled asset.
 * fetchFromServers posts device details to each configured server in turn. The factory, parser and
 * adapter fields are rebuilt by whichever method runs, so one loader should run one load at a
 * time. The parsed flag returned by every load path is written only through setParsed.
 */
package com.melteVan.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;

import com.melteVan.CmsConfig;
import com.melteVan.R;
import com.melteVan.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Subclasses are expected to override the SAX callbacks and call setParsed(true) when the document
 * holds what they need.
 */
public class CmsLoader extends DefaultHandler {

	/**
	 * A fresh buffer at every start tag means getText holds only the characters seen since the
	 * most recent opening tag, including any text inside nested children.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException {
		text = new StringBuffer();
	}

	public void endElement(String uri, String localName, String name) throws SAXException {

	}

	public void characters(char ch[], int start, int length) throws SAXException {
		text.append(ch, start, length);
	}


	boolean busy = false;
	/**
	 * Every load path returns this value after parsing, so it stays false unless the handler sets
	 * it during parsing.
	 */
	private boolean parsed = false;


	/**
	 * Makes a single GET to a fixed public lookup service and parses the XML reply into this
	 * handler. Any network, status or parse failure returns silently without a retry. The connect
	 * timeout is 7 seconds and the read timeout is 11.
	 */
	public void loadIpInfo() {
		factory = SAXParserFactory.newInstance();
		parser = null;
		parserAdapter = null;

		try {
			parser = factory.newSAXParser();
			parserAdapter = new ParserAdapter(parser.getParser());
			parserAdapter.setContentHandler(this);

			BasicHttpParams defaultParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(defaultParams,7000);
			HttpConnectionParams.setSoTimeout(defaultParams,11000);

			DefaultHttpClient httpclient = new DefaultHttpClient(defaultParams); 
			HttpGet httpGet = new HttpGet("http://ip-api.com/xml/"); 

			try {
				HttpResponse httpResponse = httpclient.execute(httpGet);
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
					HttpEntity httpEntity = httpResponse.getEntity(); 
					InputStream inputStream = httpEntity.getContent();
					if (inputStream != null) {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));  
						String line = null;
						StringBuilder stringBuilder = new StringBuilder();
						if (bufferedReader != null) {
							while ((line = bufferedReader.readLine()) != null) {
								stringBuilder.append(line);
							} 
						}
						// An empty body is skipped rather than handed to the parser, where it
						// would raise a SAXException.
						if (stringBuilder.toString().length() >= 1) {
							parserAdapter.parse(new InputSource(new StringReader(stringBuilder.toString())));
						}
						return; 
					}
				} else {
					return;
				}
			} catch (ClientProtocolException e) {
				return;
			} catch (UnsupportedEncodingException e) {
				return;
			} catch (IOException e) {
				return;
			} catch (SAXException e) { 
				return;
			}
		} catch (ParserConfigurationException e) { 
			e.printStackTrace();
		} catch (SAXException e) { 
			e.printStackTrace();
		}
	}


	/**
	 * When online, an ExtendedCmsHandler first refreshes the stored copy and then parses that
	 * stored copy. The refresh result is ignored, so an older stored copy is still used if the
	 * refresh fails. If nothing succeeds, it falls back to a direct fetch and parse, and finally
	 * to the bundled asset.
	 */
	public void loadData(final String data) {
		if (CmsConfig.online) {
			if (this instanceof ExtendedCmsHandler) {
				if (fetchRaw(data)) {}
				if (parseCached(data)) {
					return;
				}
			}
			// This path is reached by plain loaders, and by extended ones whose stored copy did
			// not parse.
			if (fetchAndParse(data)) {
				return;
			}
		}
		// Reached when offline or when every online attempt returned false.
		if (this instanceof ExtendedCmsHandler) {
			if (loadFromAssets(data)) {}
		}
	}


	public void loadAds() {
		fetchFromServers(context.getString(R.string.cmsGetAds), true);
	}


	/**
	 * When flag is false, the response body is stored raw in preferences under the key data. When
	 * flag is true, the body is parsed straight into this handler and parsed is returned. The
	 * first usable answer ends the loop. A non-200 status, an exception or a body under 40
	 * characters moves on to the next attempt.
	 */
	private boolean fetchFromServers(final String data, final boolean flag) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		DeviceUtils.init(context);
		params.add(new BasicNameValuePair("identity", context.getPackageName()));
		params.add(new BasicNameValuePair("device", DeviceUtils.getDeviceName() ));  
		params.add(new BasicNameValuePair("systemVersion", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("cmsVersion", context.getString(R.string.cmsVersionName)));
		if(context.getResources().getBoolean(R.bool.isTablet)) {
			params.add(new BasicNameValuePair("family", "tablet"));
		} else {
			params.add(new BasicNameValuePair("family", "phone"));
		}
		if(!DeviceUtils.isFromStore(context)) {
			params.add(new BasicNameValuePair("fromstore", "NO"));
		} else {   
			params.add(new BasicNameValuePair("fromstore", "YES")); 
		}

		String[] servers = context.getResources().getStringArray(R.array.servers);
		// each server is tried up to three times
		for (int i = 0; i < servers.length * 3; i++) {

			BasicHttpParams defaultParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(defaultParams,7000);
			HttpConnectionParams.setSoTimeout(defaultParams,11000);

			try {
				DefaultHttpClient httpclient = new DefaultHttpClient(defaultParams);  

				// The integer i/3 repeats each index three times. With two servers, i runs 0 to 5
				// and reaches servers[0,0,0,1,1,1].
				HttpPost httppost = new HttpPost(servers[i/3]+data); 
				httppost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

				HttpResponse httpResponse = httpclient.execute(httppost);
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
					HttpEntity httpEntity = httpResponse.getEntity(); 

					if (!flag) {
						final String result = EntityUtils.toString(httpEntity);
						// Bodies under 40 characters are treated as unusable and trigger another
						// attempt.
						if (result == null || result.length() < 40) {
							continue;
						}
						// The request path itself is the preferences key, which is how parseCached
						// and hasCached find this text later.
						prefsEditor.putString(data, result);  
						prefsEditor.commit();
						return true;
					} else {
						// A parser setup failure returns false at once instead of trying the next
						// server, since a retry would fail the same way.
						factory = SAXParserFactory.newInstance();
						parser = null;

						try {
							parser = factory.newSAXParser(); 
							parserAdapter = new ParserAdapter(parser.getParser());
							parserAdapter.setContentHandler(this);
						} catch (ParserConfigurationException e) {
							return false;
						} catch (SAXException e) {
							return false;
						}

						InputStream inputStream = httpEntity.getContent();
						if (inputStream != null) {
							BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));  
							String line = null;
							StringBuilder stringBuilder = new StringBuilder();
							if (bufferedReader != null) {
								// Lines are joined without their line breaks, so any whitespace
								// that depends on them is lost before parsing.
								while ((line = bufferedReader.readLine()) != null) {
									stringBuilder.append(line);
								} 
							}
							if (stringBuilder.toString().length() >= 40) {
								parserAdapter.parse(new InputSource(new StringReader(stringBuilder.toString())));
								return parsed;
							}
						}     
					}
				}	 
			} catch (ClientProtocolException e) {
				continue;
			} catch (UnsupportedEncodingException e) {
				continue;
			} catch (IOException e) {
				continue;
			} catch (SAXException e) { 
				continue;
			}
		}
		return false;
	}


	private boolean fetchRaw(final String data) {
		return fetchFromServers(data, false);
	}


	private boolean fetchAndParse(final String data) {
		return fetchFromServers(data, true);
	}


	/**
	 * Parses the text stored under data, and needs a context and DeviceUtils.isEnabled to proceed.
	 * A stored empty string counts as no content.
	 */
	private boolean parseCached(final String data) {
		if (context != null) {
			if (DeviceUtils.isEnabled(context)) {
				factory = SAXParserFactory.newInstance();
				parser = null;
				parserAdapter = null;

				try {
					parser = factory.newSAXParser();
					parserAdapter = new ParserAdapter(parser.getParser());
					parserAdapter.setContentHandler(this);
				} catch (ParserConfigurationException e) {
					return false;
				} catch (SAXException e) {
					return false;
				}

				if (hasCached(data)) {
					try {
						if (prefs.getString(data, "").length() > 0) {
							parserAdapter.parse(new InputSource(new StringReader(prefs.getString(data, ""))));
						} else {
							return false;
						}
					} catch (IOException e) {
						// Writing null through the editor removes the key, so hasCached returns
						// false next time and the bad copy will not be parsed again.
						prefsEditor.putString(data, null);
						prefsEditor.commit();
						return false;
					} catch (SAXException e) {
						prefsEditor.putString(data, null);
						prefsEditor.commit();
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return parsed;
	}


	/**
	 * Only the request matching cmsGetOptionAddress has a bundled fallback, in cmsData.xml. Every
	 * other request returns false. Local parser objects are used here, so the shared fields are
	 * left untouched.
	 */
	private boolean loadFromAssets(final String data) {
		if (context != null) {
			if (DeviceUtils.isEnabled(context)) {
				AssetManager assetManager = context.getAssets();
				SAXParserFactory factory = SAXParserFactory.newInstance(); 

				SAXParser parser = null;
				ParserAdapter parserAdapter = null;

				try {
					parser = factory.newSAXParser(); 
					parserAdapter = new ParserAdapter(parser.getParser());
					parserAdapter.setContentHandler(this);

					try {
						if (data.equalsIgnoreCase(context.getString(R.string.cmsGetOptionAddress))) { 
							InputStream input;
							input = assetManager.open("cmsData.xml");
							try {
								parserAdapter.parse(new InputSource(input));
							} finally {
								// Closing in finally releases the asset stream even when parsing
								// throws.
								input.close();
							}
						} else {
							return false;
						}
					} catch (IOException e) {
						return false;
					}
				} catch (ParserConfigurationException e) {
					return false;
				} catch (SAXException e) {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return parsed;
	}


	/**
	 * A stored empty string still counts as present here. parseCached rejects it separately.
	 */
	private boolean hasCached(final String data) {
		return prefs.getString(data, null) != null ? true : false;
	}


	public boolean getParsed() { return parsed; }

	public void setParsed(boolean arg) { this.parsed = arg; }

	public void setBusy(boolean arg) { busy = arg; }

	public StringBuffer getText() { return this.text; }

	/**
	 * These are replaced by each load method before use and are not thread-confined, so concurrent
	 * loads on one instance would overwrite each other's parser.
	 */
	SAXParserFactory factory;	
	SAXParser parser;
	ParserAdapter parserAdapter;
	private StringBuffer text = null;


	public Context context;
	SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	ArrayList<NameValuePair> params;

	/**
	 * All loaders open the same private preferences file, and one editor is kept for every write
	 * and commit made by this instance.
	 */
	public CmsLoader(Context context) {
		this.context = context;
		params = new ArrayList<NameValuePair>();
		prefs = context.getSharedPreferences("com.cms.kovacnica", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}
}
