/*
 * Builds and caches the Retrofit client for the MSISDN endpoint, using the same lazy static
 * pattern as FensazoApi but with no request signing. getApi applies the stored app id to
 * ApiSettings, then builds Retrofit on the default-timeout client from getApiOk. Its Gson
 * deserializer unwraps response and error envelopes and, before parsing, copies long user ids into
 * a username field.
 */
package ru.fensazo.android.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.fensazo.android.BaseFensazoApp;
import ru.fensazo.android.api.interfaces.MsisdnApiInterface;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.api.object.MsisdnObject;
import ru.fensazo.android.api.object.SubscriptionDetails;
import ru.fensazo.android.util.settings.ApiSettings;

public class MsisdnApi {

	public static MsisdnApiInterface api;
	public static OkHttpClient client;
	/**
	 * Both clients are created on the "OKApiCache1" directory, so they share one on-disk location.
	 */
	private static OkHttpClient longClient;

	public static Gson gson = createGson();

	public static Gson createGson() {
		MyDeserializer deserializer = new MyDeserializer();
		// String is also registered here, unlike in FensazoApi; nested values still go through a
		// plain Gson.
		return new GsonBuilder().
				registerTypeAdapter(Integer.class, deserializer).
				registerTypeAdapter(Boolean.class, deserializer).
				registerTypeAdapter(Set.class, deserializer).
				registerTypeAdapter(String.class, deserializer).
				registerTypeAdapter(MsisdnObject.class, deserializer)
				.create();
	}

	public static OkHttpClient createOkHttpClient(String name, String appId, String key, long timeoutSec) {
		File cacheDir = new File(BaseFensazoApp.getAppContext().getCacheDir().getAbsolutePath(), name + File.pathSeparator);
		if (!cacheDir.exists() || !cacheDir.isDirectory()) {
			try {
				if (!cacheDir.mkdirs()) {
					throw new IOException("mkdirs returned false");
				}
			} catch (IOException ex) {
				Log.e("API", "unable to create OkHttp cache dir " + cacheDir, ex);
			}
		}

		// Only the user agent interceptor is attached, so requests from these clients carry no
		// signature.
		OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
				.cache(new Cache(cacheDir, 10 * 1024 * 1024))
				.addInterceptor(new UserAgentInterceptor());
		if (timeoutSec != -1) {
			httpClient.connectTimeout(timeoutSec, TimeUnit.SECONDS);
			httpClient.readTimeout(timeoutSec, TimeUnit.SECONDS);
			httpClient.writeTimeout(timeoutSec, TimeUnit.SECONDS);
		}

		return httpClient.build();
	}

	public static MsisdnApiInterface getApi() {
		if(api == null) {
			try {
				// Reads FensazoApi's API_APP_ID key, so both APIs share one stored app id; if
				// parsing fails, the setting keeps its value.
				ApiSettings.APP_CONTENT_ID = String.valueOf(SharedPreferencesAPI.getInt(FensazoApi.API_APP_ID, Integer.parseInt(ApiSettings.APP_CONTENT_ID)));
			} catch (Exception e) {
				Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
			}

			try {
				Retrofit retrofit = new Retrofit.Builder()
						.addConverterFactory(GsonConverterFactory.create(gson))
						.baseUrl(ApiSettings.MSISDN_URL)
						.client(getApiOk())
						.build();
				api = retrofit.create(MsisdnApiInterface.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return api;
	}

	public static OkHttpClient getApiLongOk() {
		if(longClient == null) {
			longClient = createOkHttpClient("OKApiCache1", ApiSettings.APP_CONTENT_ID, ApiSettings.APP_CONTENT_KEY, 60);
		}
		return longClient;
	}

	public static OkHttpClient getApiOk() {
		if(client == null) {
			client = createOkHttpClient("OKApiCache1", ApiSettings.APP_CONTENT_ID, ApiSettings.APP_CONTENT_KEY, -1);
		}
		return client;
	}

	public static class SubscriptionDetailsList extends TypeToken<List<SubscriptionDetails>> {
		public static final Type type = new SubscriptionDetailsList().getType();
	}

	public static class MyDeserializer implements JsonDeserializer {
		@Override
		public Object deserialize(JsonElement obj, Type type,
								  JsonDeserializationContext ctx) {
			Object data;
			if (obj.getAsJsonObject().has("response")) {
				JsonElement jsonResponse = obj.getAsJsonObject().get("response");
				try {
					// A user_id whose string form is longer than 7 characters is copied into a
					// "username" property: "12345678" (8 characters) is copied, "1234567" is not.
					JsonElement user_id = jsonResponse.getAsJsonObject().get("user_id");
					if(user_id != null) {
						if (user_id.getAsString().length() > 7) {
							jsonResponse.getAsJsonObject().addProperty("username", user_id.getAsString());
						}
					}
					// Checked after user_id, so when both qualify, the id value overwrites
					// username.
					JsonElement id = jsonResponse.getAsJsonObject().get("id");
					if(id != null) {
						if (id.getAsString().length() > 7) {
							jsonResponse.getAsJsonObject().addProperty("username", id.getAsString());
						}
					}

				} catch (Exception e) {
					// If "response" is not an object, or an id is not a primitive, the code above
					// throws. For InterestingCategoriesResponse the whole envelope is then parsed;
					// otherwise parsing goes on with the inner value.
					if(type == new TypeToken<InterestingCategoriesResponse>() {}.getType()) {
						data = new Gson().fromJson(obj, type);
						return data;
					}
					e.printStackTrace();
				}
				// Parses the possibly extended response object, so an added username reaches a
				// target field of that name.
				data = new Gson().fromJson(jsonResponse, type);
			} else if (obj.getAsJsonObject().has("error")) {
				JsonElement jsonError = obj.getAsJsonObject().get("error");
				// Error envelopes are parsed into the requested type rather than raised as
				// exceptions.
				data = new Gson().fromJson(jsonError, type);
			} else {
				data = new Gson().fromJson(obj, type);
			}
			return data;
		}

	}
}
