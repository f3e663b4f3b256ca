/*
 * Shows an interstitial ad at most once per cache lifetime. show() uses values in the parent
 * activity's private SharedPreferences to decide whether to reuse the stored ad or start a
 * background thread. That thread fetches an XML description and parses it with this object as the
 * SAX handler, keeping only the image URL that matches the screen mode. It then downloads that
 * image, stores text, link, timestamps and counters, and launches the popup activity. The popup
 * calls back onButtonGetIt or onButtonSkip, whose flags checkShowFromCache reads next time. init
 * must run before show; until setDebug is called the lifetime and skip limit stay zero.
 */
package com.norlania.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class NorlaniaAds extends DefaultHandler {
	/**
	 * Single shared instance; the popup activity reads the mode and cache through it.
	 */
	private static NorlaniaAds s_instance = null;
	final protected static String CACHE_IMAGE_FILENAME = "NorlaniaAds.png";
	final protected static int MODE_LORES = 0;
	final protected static int MODE_NORMALRES = 1;
	final protected static int MODE_HIRES = 2;
	/**
	 * 10 seconds in debug mode, otherwise 8*3600 = 28800 seconds after the last download.
	 */
	protected static int CACHE_LIFETIME; // seconds
	/**
	 * Skip count at which a stored ad stops being shown before its lifetime ends.
	 */
	protected static int CACHE_MAXSKIPS;
	
	private int m_mode;
	private Activity m_parent;
	private boolean m_debugMode;
	private SharedPreferences m_cache;
	private Thread m_thread;
	/**
	 * Element whose text is being read; null between elements so stray whitespace is ignored.
	 */
	private String m_currentXMLElement;
	private String m_xmlText;
	/**
	 * The three parsed values are appended to by characters() and cleared in the finally of
	 * downloadAndShow.
	 */
	private String m_xmlLinkURL;
	private String m_xmlImageURL;
	
	public static NorlaniaAds getInstance() {
		if( s_instance == null )
		{
			s_instance = new NorlaniaAds(); 
		}
		return s_instance;
	}
	
	public int getMode() { return m_mode; }
	
	public void init(Activity parent) {
		
			m_parent = parent;
			m_cache = parent.getPreferences(Activity.MODE_PRIVATE);
			
			if(m_cache.getAll().isEmpty()) {
				debug("Cache not found.");
			}else
			{
				debug("Cache loaded from file.");
			}

			int width  = m_parent.getWindowManager().getDefaultDisplay().getWidth();   // deprecated
			int height = m_parent.getWindowManager().getDefaultDisplay().getHeight();  // deprecated
			debug("Display size: "+width +"x"+height);

			// Uses the shorter side so rotation does not change the mode: 480x800 gives 480
			// (normal), 600x1024 gives 600 (hi-res), 240x320 gives 240 (lo-res).
			int resolution;
			if( width < height)
				resolution = width;
			else
				resolution = height;
			
			if(resolution > 540) {
				debug("Tablet ( hi-res ) mode ");
				m_mode = MODE_HIRES;

			}else if(resolution >= 320) {
				debug("Phone ( normal-res ) mode ");
				m_mode = MODE_NORMALRES;

			}else { // low-res
				debug("Phone ( lo-res ) mode ");
				m_mode = MODE_LORES;
			}
	}
	
	public void setDebug(boolean set) { 
		
			m_debugMode = set;
			
			if(m_debugMode) {
				CACHE_LIFETIME = 10;
				CACHE_MAXSKIPS = 20;
			}else {
				CACHE_LIFETIME = 8*3600;
				CACHE_MAXSKIPS = 2;
			}
	}
	
	private void debug(String text) {
		
			if(m_debugMode) {
				System.out.println("GlAds: "+text);
			}
		}
	
	public SharedPreferences getCache() { return m_cache; }
	
	private void showFromCache() {
		
			// show popup
			Intent intent = new Intent(m_parent, NorlaniaAdsPopupActivity.class);
			m_parent.startActivity(intent);
	}

	/**
	 * Returns true when the stored data settles the matter, whether the ad is shown or suppressed,
	 * and false when a download is needed.
	 */
	private boolean checkShowFromCache() {
		
			long lastDownloadDate = m_cache.getLong("NorlaniaAdsLastDownload", 0);
			
			// XML never downloaded
			if(lastDownloadDate == 0)
				return false;
			
			long now = System.currentTimeMillis();
			// Whole seconds, truncated: 30500 ms gives 30.
			long interval = (now-lastDownloadDate)/1000; // seconds
			
			debug("Last download date: "+lastDownloadDate+" now: "+now+" interval: "+interval+" seconds.");
			
			// interval passed
			if(interval >= CACHE_LIFETIME)
				return false;
			
			// ad was visited - don't show
			if(m_cache.getBoolean("NorlaniaAdsVisited", false)) {
				debug("Ad already visited.");
				// Returning true also skips the download, so a visited ad stays hidden until the
				// lifetime passes.
				return true;
			}
			
			// this ad was skipped too many times - don't show
			if(m_cache.getInt("NorlaniaAdsSkipCount", 0) >= CACHE_MAXSKIPS) {
				debug("Skip count reached limit.");
				return true;				
			}
			
			// everything is alright - show
			debug("Showing from cache.");
			showFromCache();
			
			return true;
	}
		
	public void show(final String urlString) {
		
			debug("Attempt to show from url: "+urlString);
			
			// Only one download runs at a time; a call made while it is alive is dropped.
			if(m_thread != null) {
				if(m_thread.isAlive()) {
					debug("Download thread is still running.");
					return;
				}else
					m_thread = null;
			}
			
			if(!checkShowFromCache()) {
				
				debug("Starting download thread.");

				m_thread = new Thread(new Runnable() {
					public void run() {
						downloadAndShow(urlString);
					}
				});
				m_thread.start();
			}
	}
		
	private void downloadAndShow(String urlString) {
			
			debug("Download thread started.");
			
			HttpURLConnection urlConnection = null;
			try {
				debug("Downloading XML...");

				urlConnection = (HttpURLConnection)(new URL(urlString)).openConnection();
				
				long savedLastModified = m_cache.getLong("NorlaniaAdsLastModified", 0);
				debug("Saved XML modified date: "+savedLastModified);

				// Reads the Last-Modified header, which is 0 when the server sends none.
				long xmlLastModified = urlConnection.getLastModified(); 
				debug("Current XML modified date: "+xmlLastModified);

				// An unchanged, nonzero date reuses the stored text and image: the download time
				// is refreshed so the lifetime restarts, then the cache check decides whether to
				// show. A missing header always forces a full parse.
				if(savedLastModified == xmlLastModified && xmlLastModified != 0) {
					debug("XML isn't modified.");
					
					// update last download date
					SharedPreferences.Editor editor = m_cache.edit();
					editor.putLong("NorlaniaAdsLastDownload", System.currentTimeMillis());
					editor.commit();
					
					checkShowFromCache();
				}else { // XML is modified -> download image again
				
					SAXParserFactory factory = SAXParserFactory.newInstance();
					
					debug("Parsing XML...");
					SAXParser parser = factory.newSAXParser();
					// The handler callbacks below fill the three fields during this call.
					parser.parse(urlConnection.getInputStream(), this);
					debug("Parsing is finished.");
				
					byte[] byteBuffer = null;
					boolean error = false;
				
					// download image
					if(m_xmlImageURL == null) {
						debug("Error: Image URL not found in XML.");
						error = true;
					}else {
					
						HttpURLConnection urlConnectionImage = null;
						try {
							debug("Downloading ad image from "+m_xmlImageURL+"...");
							urlConnectionImage = (HttpURLConnection)(new URL(m_xmlImageURL)).openConnection();
							DataInputStream dis = new DataInputStream(urlConnectionImage.getInputStream());
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] chunk = new byte[4096];
							int read;
							while((read = dis.read(chunk)) != -1) {
								bos.write(chunk, 0, read);
							}
							dis.close();
							byteBuffer = bos.toByteArray();
						}catch(Exception e)
						{ 
							debug("Error: Loading image failed ("+m_xmlImageURL+")");
							error = true;
						}finally {
							if(urlConnectionImage != null) urlConnectionImage.disconnect();
						}
					}
					
					if(m_xmlText == null) {
						debug("Error: Text not found in XML.");
						error = true;
					}

					if(m_xmlLinkURL == null) {
						debug("Error: Link URL not found in XML.");
						error = true;
					}
					
					// On any error the previous cache is left untouched and nothing is shown.
					if(!error) {
				
						// set cache
						SharedPreferences.Editor editor = m_cache.edit();
						editor.putString("NorlaniaAdsText", m_xmlText);
						editor.putString("NorlaniaAdsLink", m_xmlLinkURL);
						editor.putLong("NorlaniaAdsLastDownload", System.currentTimeMillis());
						// A new ad starts with no skips and not visited.
						editor.putInt("NorlaniaAdsSkipCount", 0);
						editor.putBoolean("NorlaniaAdsVisited", false);
						// Stored for the comparison on the next download.
						editor.putLong("NorlaniaAdsLastModified", xmlLastModified);
						
						debug("Saving cache...");
						editor.commit();

						// save image file
						FileOutputStream fos = m_parent.openFileOutput(CACHE_IMAGE_FILENAME, Context.MODE_PRIVATE);
						try {
							fos.write(byteBuffer);
						}finally {
							fos.close();
						}
						
						// Runs on the download thread and starts the popup from there.
						showFromCache();
					}
				}
		}catch(Exception e) {
			debug("Exception: "+e.getMessage() );
		}finally {
			// clean mem.
			m_xmlImageURL = null;
			m_xmlText = null;
			m_xmlLinkURL = null;
			if(urlConnection != null) urlConnection.disconnect();
		}

		debug("Download thread exit.");
	}
			
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		
			// Falls back to qName when the parser does not report local names.
			m_currentXMLElement = localName.length() > 0 ? localName : qName;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {

			// The parser may deliver one element's text in several calls, so each value is built
			// by appending.
			if(m_currentXMLElement != null) {
				
				if(m_currentXMLElement.compareTo("ImageSmallPhone") == 0) {
					
					if(m_mode == MODE_LORES) {
						m_xmlImageURL = (m_xmlImageURL == null ? "" : m_xmlImageURL)+new String(ch,start,length);
						debug("image URL = "+m_xmlImageURL);
					}
					
				}else if(m_currentXMLElement.compareTo("ImagePhone") == 0) {
					
					if(m_mode == MODE_NORMALRES) {
						m_xmlImageURL = (m_xmlImageURL == null ? "" : m_xmlImageURL)+new String(ch,start,length);
						debug("image URL = "+m_xmlImageURL);
					}
					
				}else if(m_currentXMLElement.compareTo("ImageTablet") == 0) {
					
					if(m_mode == MODE_HIRES) {
						m_xmlImageURL = (m_xmlImageURL == null ? "" : m_xmlImageURL)+new String(ch,start,length);
						debug("image URL = "+m_xmlImageURL);
					}
					
				}else if(m_currentXMLElement.compareTo("Text") == 0) {
					
					String temp = new String(ch,start,length);
					
					if(m_xmlText == null)
						m_xmlText = temp;
					else
						m_xmlText = m_xmlText+temp;
					
					debug("text = "+m_xmlText);
					
				}else if(m_currentXMLElement.compareTo("Link") == 0) {
					
					m_xmlLinkURL = (m_xmlLinkURL == null ? "" : m_xmlLinkURL)+new String(ch,start,length);
					debug("link URL = "+m_xmlLinkURL);
					
				}
			}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		
		// Text after a closing tag is not attributed to the element just closed.
		m_currentXMLElement = null;
	}
	
	/**
	 * Marks the ad visited, which suppresses it until the lifetime expires, then opens the stored
	 * link; the empty-string default is passed to Uri.parse as is.
	 */
	public void onButtonGetIt() {
		
		debug("Setting visited to true");
		
		SharedPreferences.Editor editor = m_cache.edit();
		editor.putBoolean("NorlaniaAdsVisited", true);
		
		debug("Saving cache...");
		editor.commit();
		
		// open URL

		String url = m_cache.getString("NorlaniaAdsLink", "");
		
		debug("Opening browser with URL: "+url);
	
		Intent browse = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		m_parent.startActivity( browse );
	}
	
	public void onButtonSkip() {
		
			// With the normal limit of 2, the second skip hides the stored ad until the next
			// download.
			int skipCount = m_cache.getInt("NorlaniaAdsSkipCount", 0);
			skipCount ++;
			debug("Setting skip count to "+skipCount);
			
			SharedPreferences.Editor editor = m_cache.edit();
			editor.putInt("NorlaniaAdsSkipCount", skipCount);

			debug("Saving cache...");
			editor.commit();
	}
}
