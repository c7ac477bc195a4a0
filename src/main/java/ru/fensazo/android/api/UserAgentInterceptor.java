package ru.fensazo.android.api;

import android.content.Context;
import android.webkit.WebSettings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ru.fensazo.android.BaseFensazoApp;

/**
 * Sets one fixed User-Agent on every request through this chain. header() replaces any existing
 * User-Agent value instead of adding a second one.
 */
public class UserAgentInterceptor implements Interceptor {

	public final String userAgent;

	/**
	 * Creates a User-Agent interceptor that uses the default user-agent header
	 * returned by {@link android.webkit.WebSettings#getDefaultUserAgent(Context)}.
	 */
	public UserAgentInterceptor() {
		// Read once at construction, so this instance keeps the same value for its whole life.
		this.userAgent = getDefaultUserAgentString();
	}

	public static String getDefaultUserAgentString() {
		// Needs the application context to be available by the time it is called.
		return UserAgentProvider.getDefaultUserAgent(BaseFensazoApp.getAppContext());
	}

	/**
	 * Creates a User-Agent interceptor that always use the given userAgent
	 *
	 * @param userAgent the User-Agent header value
	 */
	public UserAgentInterceptor(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override public Response intercept(Chain chain) throws IOException {
        System.gc();
		Request request = chain.request().newBuilder()
				.header("User-Agent", userAgent)
				.build();
		return chain.proceed(request);
	}

	public static abstract class UserAgentProvider {

		public static String getDefaultUserAgent(Context context) {
			return WebSettings.getDefaultUserAgent(context);
		}
	}

}
