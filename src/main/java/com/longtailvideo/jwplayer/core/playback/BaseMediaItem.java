/*
 * Holds the shared state of a playable media item (id, URL, parsed parameters and remembered URL
 * scheme) and declares the playback operations that subclasses implement. load normalises the URL
 * against the remembered scheme and then turns the JSON parameter string into a string map.
 * loadJson parses a source description and leaves the support decision to isSupported. The
 * accessors synchronize on the instance, and the playback hooks are empty or return defaults,
 * marked so overriding methods must call them.
 */
package com.longtailvideo.jwplayer.core.playback;

import androidx.annotation.CallSuper;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.EventSender;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMediaItem {
  protected PlayerConfig config;
  // Stored with its trailing colon so it can be prefixed to protocol-relative URLs.
  public String scheme = "http:";
  public String mediaId;
  public String mediaUrl;
  public Map<String, String> params;
  public EventSender eventDispatcher;

  public BaseMediaItem(PlayerConfig config) {
    this.config = config;
  }

  private synchronized String getScheme() {
    return scheme;
  }

  private synchronized void setMediaUrl(String mediaUrl) {
    this.mediaUrl = mediaUrl;
  }

  public final synchronized String getMediaId() {
    return mediaId;
  }

  public final synchronized void setMediaId(String mediaId) {
    this.mediaId = mediaId;
  }

  public final synchronized String getMediaUrl() {
    return mediaUrl;
  }

  public final synchronized Map<String, String> getParams() {
    return params;
  }

  public final synchronized void setParams(Map<String, String> params) {
    this.params = params;
  }

  public final synchronized void setScheme(String scheme) {
    this.scheme = scheme;
  }

  /**
   * Returns false instead of throwing when the JSON cannot be parsed; otherwise the subclass's
   * isSupported alone decides.
   */
  public final boolean loadJson(String json) {
    try {
      MediaSource mediaSource = MediaSource.parseJson(json);
      return isSupported(mediaSource);
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
  }

  @CallSuper
  public void load(String mediaId, String mediaUrl, String mediaType, String paramsString, float duration) {
    // Three URL cases: a protocol-relative URL gets the remembered scheme prepended, e.g. 'http:'
    // + '//cdn/a.mp4'; an absolute http or https URL replaces the remembered scheme; anything else
    // is stored unchanged.
    if (!mediaUrl.startsWith("//")) {
      if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
        String scheme = mediaUrl.substring(0, mediaUrl.indexOf("://") + 1);
        setScheme(scheme);
      }
    } else {
      mediaUrl = getScheme() + mediaUrl;
    }
    setMediaId(mediaId);
    setMediaUrl(mediaUrl);
    Map<String, String> params = null;
    // A null string or the literal 'undefined' leaves params null rather than an empty map.
    if (paramsString != null && !paramsString.equals("undefined")) {
      try {
        JSONObject json = new JSONObject(paramsString);
        params = new HashMap<String, String>();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
          String key = (String) keys.next();
          params.put(key, json.getString(key));
        }
      } catch (JSONException e) {
        // If the string is not valid JSON, params stays null; if a value fails mid-loop, the map
        // filled so far is still stored below.
        e.printStackTrace();
      }
    }
    setParams(params);
  }
  @CallSuper
  public void play() {
  }
  public void setConfig(PlayerConfig config) {
    this.config = config;
  }

  public abstract long getDuration();

  public abstract long getPosition();

  public abstract boolean isSupported(MediaSource mediaSource);

  /**
   * The default reports success; the subclass also returns true.
   */
  @CallSuper
  public boolean setFullscreen(boolean fullscreen) {
    return true;
  }

  @CallSuper
  public void pause() {
  }

  @CallSuper
  public void stop() {
  }

  @CallSuper
  public void seek(float f) {
  }

  @CallSuper
  public void setMuted(boolean muted) {
  }

  @CallSuper
  public void setQualityLevel(int level) {
  }

  @CallSuper
  public String getLevelsJson() {
    // An empty JSON array means no quality levels are reported.
    return "[]";
  }

  @CallSuper
  public int getLevelCount() {
    return 0;
  }

  @CallSuper
  public void setAudioTrack(int track) {
  }

  @CallSuper
  public void setCaptionTrack(int track) {

  }
}
