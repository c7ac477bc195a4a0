package com.longtailvideo.jwplayer.events.parsers;

import com.longtailvideo.jwplayer.events.AdClickEvent;
import com.longtailvideo.jwplayer.events.AdCompanionEvent;
import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdImpressionEvent;
import com.longtailvideo.jwplayer.events.AdPauseEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;
import com.longtailvideo.jwplayer.events.AdRequestEvent;
import com.longtailvideo.jwplayer.events.AdSkippedEvent;
import com.longtailvideo.jwplayer.events.AdTimeEvent;
import com.longtailvideo.jwplayer.events.BufferChangeEvent;
import com.longtailvideo.jwplayer.events.ControlsEvent;
import com.longtailvideo.jwplayer.events.RelatedCloseEvent;
import com.longtailvideo.jwplayer.events.RelatedOpenEvent;
import com.longtailvideo.jwplayer.events.RelatedPlayEvent;

import org.json.JSONException;
import org.json.JSONObject;

// Stands for the JW Player SDK's EventParser: builds the V2 events from bridge payloads. Only the
// buffer change event carries a value; the others hold none that a caller reads.
public final class EventParser {

    public static BufferChangeEvent parseBufferChange(String parameters) {
        try {
            return new BufferChangeEvent(new JSONObject(parameters).getInt("bufferPercent"));
        } catch (JSONException e) {
            // Like the other bridge events, a malformed payload is only logged; it reads as 0.
            e.printStackTrace();
            return new BufferChangeEvent(0);
        }
    }

    /**
     * In this stub the parameters string is ignored here and in every parser below: each returns
     * an event with no fields, while the SDK's parser reads values such as the ad tag or position
     * from the payload.
     */
    public static AdClickEvent parseAdClick(String parameters) {
        return new AdClickEvent();
    }

    public static AdCompleteEvent parseAdComplete(String parameters) {
        return new AdCompleteEvent();
    }

    public static AdSkippedEvent parseAdSkipped(String parameters) {
        return new AdSkippedEvent();
    }

    public static AdImpressionEvent parseAdImpression(String parameters) {
        return new AdImpressionEvent();
    }

    public static AdTimeEvent parseAdTime(String parameters) {
        return new AdTimeEvent();
    }

    public static AdPauseEvent parseAdPause(String parameters) {
        return new AdPauseEvent();
    }

    public static AdPlayEvent parseAdPlay(String parameters) {
        return new AdPlayEvent();
    }

    public static AdRequestEvent parseAdRequest(String parameters) {
        return new AdRequestEvent();
    }

    public static RelatedOpenEvent parseRelatedOpen(String parameters) {
        return new RelatedOpenEvent();
    }

    public static RelatedCloseEvent parseRelatedClose(String parameters) {
        return new RelatedCloseEvent();
    }

    public static RelatedPlayEvent parseRelatedPlay(String parameters) {
        return new RelatedPlayEvent();
    }

    public static ControlsEvent parseControls(String parameters) {
        return new ControlsEvent();
    }

    public static AdCompanionEvent parseAdCompanions(String parameters) {
        return new AdCompanionEvent();
    }
}
