/*
 * Builds and caches, in static fields, the Retrofit client for the main content API, along with
 * the OkHttp clients and the Gson instance it uses. getApi first copies the stored app id and
 * public key overrides from SharedPreferencesAPI into ApiSettings. It then builds Retrofit on the
 * 60-second client from getApiLongOk, which is derived from the getApiOk client; that client fixes
 * the id and key for signing when it is first created. resetApi drops all three cached objects,
 * restores the id and key stored under the ORIGINAL_ keys and deletes the HTTP cache, so the next
 * getApi call rebuilds everything.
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
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.object.ApiPromoObject;
import ru.fensazo.android.api.object.ApiPromoResponse;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.BookmarkObject;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CommentObject;
import ru.fensazo.android.api.object.CommentsResponse;
import ru.fensazo.android.api.object.EditorSelectionResponse;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.LocationObject;
import ru.fensazo.android.api.object.PartnerFieldObject;
import ru.fensazo.android.api.object.PartnerObject;
import ru.fensazo.android.api.object.PartnersResponse;
import ru.fensazo.android.api.object.PassChangeResponse;
import ru.fensazo.android.api.object.PromocodeResponse;
import ru.fensazo.android.api.object.PushResponse;
import ru.fensazo.android.api.object.RateObject;
import ru.fensazo.android.api.object.RatesResponse;
import ru.fensazo.android.api.object.SearchResponse;
import ru.fensazo.android.api.object.SendPasswordResponse;
import ru.fensazo.android.api.object.SharedObject;
import ru.fensazo.android.api.object.StatisticIssueOpenResponse;
import ru.fensazo.android.api.object.StatisticIssueResponse;
import ru.fensazo.android.api.object.SubscriptionDetails;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.settings.ApiSettings;

public class FensazoApi {

	/**
	 * Preference keys: getApi applies the PUBLIC_KEY and API_APP_ID values to ApiSettings, and
	 * resetApi applies the ORIGINAL_ pair.
	 */
	public static final String PUBLIC_KEY = "PUBLIC_KEY";
	public static final String API_APP_ID = "API_APP_ID";
	public static final String ORIGINAL_PUBLIC_KEY = "ORIGINAL_PUBLIC_KEY";
	public static final String ORIGINAL_API_APP_ID = "ORIGINAL_API_APP_ID";
	/**
	 * Built lazily by getApi and cleared by resetApi; it stays null if building Retrofit throws.
	 */
	public static ApiInterface api;
	public static OkHttpClient client;
	private static OkHttpClient defaultClient;

	/**
	 * Built once at class load and handed to the Retrofit converter in getApi, so every registered
	 * response type is decoded through MyDeserializer.
	 */
	public static Gson gson = createGson();

	/**
	 * One shared MyDeserializer is registered for each listed type, including the generic
	 * List<SubscriptionDetails> through its captured Type; unlisted types get Gson's plain parsing
	 * with no envelope unwrapping.
	 */
	public static Gson createGson() {
		MyDeserializer deserializer = new MyDeserializer();
		return new GsonBuilder().
				registerTypeAdapter(Integer.class, deserializer).
				registerTypeAdapter(Boolean.class, deserializer).
				registerTypeAdapter(PassChangeResponse.class, deserializer).
				registerTypeAdapter(FensazoTokenObject.class, deserializer).
				registerTypeAdapter(CategoriesResponse.class, deserializer).
				registerTypeAdapter(InterestingCategoriesResponse.class, deserializer).
				registerTypeAdapter(FensazoProfileObject.class, deserializer).
				registerTypeAdapter(IssuesResponse.class, deserializer).
				registerTypeAdapter(BookmarkObject.class, deserializer).
				registerTypeAdapter(ArticlesResponse.class, deserializer).
				registerTypeAdapter(LocationObject.class, deserializer).
				registerTypeAdapter(IssueObject.class, deserializer).
				registerTypeAdapter(SharedObject.class, deserializer).
				registerTypeAdapter(IssueResponseEx.class, deserializer).
				registerTypeAdapter(EditorSelectionResponse.class, deserializer).
				registerTypeAdapter(ApiPromoObject.class, deserializer).
				registerTypeAdapter(ApiPromoResponse.class, deserializer).
				registerTypeAdapter(ArticleObject.class, deserializer).
				registerTypeAdapter(Set.class, deserializer).
				registerTypeAdapter(SearchResponse.class, deserializer).
				registerTypeAdapter(SubscriptionInfoResponse.class, deserializer).
				registerTypeAdapter(SubscriptionDetailsList.type, deserializer).
				registerTypeAdapter(PushResponse.class, deserializer).
				registerTypeAdapter(PromocodeResponse.class, deserializer).
				registerTypeAdapter(StatisticIssueOpenResponse.class, deserializer).
				registerTypeAdapter(StatisticIssueResponse.class, deserializer).
				registerTypeAdapter(SendPasswordResponse.class, deserializer).
				registerTypeAdapter(RateObject.class, deserializer).
				registerTypeAdapter(RatesResponse.class, deserializer).
				registerTypeAdapter(CommentObject.class, deserializer).
				registerTypeAdapter(CommentsResponse.class, deserializer).
				registerTypeAdapter(PartnersResponse.class, deserializer).
				registerTypeAdapter(PartnerObject.class, deserializer).
				registerTypeAdapter(PartnerFieldObject.class, deserializer)
				.create();
	}

	public static OkHttpClient createOkHttpClient(String name, String appId, String key, long timeoutSec) {
		// Each client name gets its own directory under the app cache dir; resetApi builds the
		// same path for "OKApiCache" so that it can delete it.
		File cacheDir = new File(BaseFensazoApp.getAppContext().getCacheDir().getAbsolutePath(), name + File.pathSeparator);
		// A failure to create the directory is only logged, and the client is still built on that
		// path.
		if (!cacheDir.exists() || !cacheDir.isDirectory()) {
			try {
				if (!cacheDir.mkdirs()) {
					throw new IOException("mkdirs returned false");
				}
			} catch (IOException ex) {
				Log.e("API", "unable to create OkHttp cache dir " + cacheDir, ex);
			}
		}

		// 10 * 1024 * 1024 sets a 10,485,760-byte cache limit; the signature interceptor is added
		// before the user agent one.
		OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
				.cache(new Cache(cacheDir, 10 * 1024 * 1024))
				.addInterceptor(new SignatureInterceptor(appId, key))
				.addInterceptor(new UserAgentInterceptor());
		// -1 keeps OkHttp's default timeouts; any other value sets all three, e.g. 60 gives 60
		// seconds each.
		if (timeoutSec != -1) {
			httpClient.connectTimeout(timeoutSec, TimeUnit.SECONDS);
			httpClient.readTimeout(timeoutSec, TimeUnit.SECONDS);
			httpClient.writeTimeout(timeoutSec, TimeUnit.SECONDS);
		}

		return httpClient.build();
	}

	public static ApiInterface getApi() {
		// Later calls return the cached instance, so a changed stored id or key only takes effect
		// after resetApi.
		if(api == null) {
			try {
				// Falls back to the current APP_CONTENT_ID when nothing is stored; if that value
				// is not numeric, parseInt throws, the error is logged and the setting is left
				// unchanged.
				ApiSettings.APP_CONTENT_ID = String.valueOf(SharedPreferencesAPI.getInt(API_APP_ID, Integer.parseInt(ApiSettings.APP_CONTENT_ID)));
			} catch (Exception e) {
				Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
			}
			try {
				// An empty or missing stored key leaves the existing APP_CONTENT_KEY in place.
				if(SharedPreferencesAPI.getString(PUBLIC_KEY) != null && !SharedPreferencesAPI.getString(PUBLIC_KEY).equals("")) {
					ApiSettings.APP_CONTENT_KEY = SharedPreferencesAPI.getString(PUBLIC_KEY);
				}
			} catch (Exception e) {
				Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
			}

			// The settings must be loaded before this point, because getApiLongOk may create the
			// signing client here and fix the id and key it signs with.
			try {
				Retrofit retrofit = new Retrofit.Builder()
						.addConverterFactory(GsonConverterFactory.create(gson))
						.baseUrl(ApiSettings.API_URL)
						.client(getApiLongOk())
						.build();
				api = retrofit.create(ApiInterface.class);
			} catch (Exception e) {
				// On failure api stays null, so this call returns null and the next call tries
				// again.
				e.printStackTrace();
			}
		}

		return api;
	}

	public static OkHttpClient getApiLongOk() {
		if(client == null) {
			// Derived through newBuilder, so it shares the default client's cache and interceptors
			// and only overrides the timeouts.
			client = getApiOk().newBuilder()
					.connectTimeout(60, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60, TimeUnit.SECONDS)
					.build();
		}
		return client;
	}

	public static OkHttpClient getApiOk() {
		if(defaultClient == null) {
			// Reads the id and key from ApiSettings at this moment and passes -1, so OkHttp's
			// default timeouts apply.
			defaultClient = createOkHttpClient("OKApiCache", ApiSettings.APP_CONTENT_ID, ApiSettings.APP_CONTENT_KEY, -1);
		}
		return defaultClient;
	}

	public static void resetApi() {
		// All three must be cleared together; if only api were cleared, Retrofit would be rebuilt
		// on a client still signing with the old credentials.
		api = null;
		client = null;
		defaultClient = null;
		try {
			Log.d("Original ID:", String.valueOf(SharedPreferencesAPI.getInt(ORIGINAL_API_APP_ID, Integer.parseInt(ApiSettings.APP_CONTENT_ID))));
			// Keeps the current id when nothing is stored under ORIGINAL_API_APP_ID.
			ApiSettings.APP_CONTENT_ID = String.valueOf(SharedPreferencesAPI.getInt(ORIGINAL_API_APP_ID, Integer.parseInt(ApiSettings.APP_CONTENT_ID)));
			if(SharedPreferencesAPI.getString(ORIGINAL_PUBLIC_KEY) != null && !SharedPreferencesAPI.getString(ORIGINAL_PUBLIC_KEY).equals("")) {
				ApiSettings.APP_CONTENT_KEY = SharedPreferencesAPI.getString(ORIGINAL_PUBLIC_KEY);
			}
		} catch (Exception e) {
			Log.d("Error", e.getMessage() != null ? e.getMessage() : "no message");
		}
		File cacheDir = new File(BaseFensazoApp.getAppContext().getCacheDir().getAbsolutePath(), "OKApiCache" + File.pathSeparator);
		// Removes HTTP responses cached under the previous credentials.
		if (cacheDir.exists()) {
			AndroidUtils.deleteRecursive(cacheDir);
		}
	}

	/**
	 * Subclassing TypeToken captures the generic List<SubscriptionDetails> type, so createGson can
	 * register an adapter for it.
	 */
	public static class SubscriptionDetailsList extends TypeToken<List<SubscriptionDetails>> {
		public static final Type type = new SubscriptionDetailsList().getType();
	}

	public static class MyDeserializer implements JsonDeserializer {
		@Override
		public Object deserialize(JsonElement obj, Type type,
				JsonDeserializationContext ctx) {
			Object data = null;
			// If the top-level body is not a JSON object, getAsJsonObject throws and the exception
			// leaves deserialize.
			if (obj.getAsJsonObject().has("response")) {
				JsonElement jsonResponse = obj.getAsJsonObject().get("response");
				// Simple values are parsed straight from the envelope: {"response": 5} read as
				// Integer gives 5. The Set case is matched by the type's string form.
				if ((type == Integer.class) || (type == Boolean.class) || (type.toString().equals("java.util.Set<java.lang.String>"))) {
					data = new Gson().fromJson(jsonResponse, type);
					return data;
				}
				try {
					// These reads only check the shape and their results are discarded. If
					// "response" is not an object, or user_id or id is not a primitive, they throw
					// and the catch below handles it.
					JsonElement userId = jsonResponse.getAsJsonObject().get("user_id");
					if(userId != null) {
						userId.getAsString().length();
					}
					JsonElement id = jsonResponse.getAsJsonObject().get("id");
					if(id != null) {
						id.getAsString().length();
					}
				} catch (Exception e) {
					// For InterestingCategoriesResponse, a failed check makes the whole envelope,
					// not its inner value, be parsed into the type.
					if(type == new TypeToken<InterestingCategoriesResponse>() {}.getType()) {
						data = new Gson().fromJson(obj, type);
						return data;
					}
					e.printStackTrace();
				}
				// A fresh Gson without these adapters does the parsing, so nested fields are read
				// by plain reflection.
				data = new Gson().fromJson(jsonResponse, type);
			} else if (obj.getAsJsonObject().has("error")) {
				JsonElement jsonError = obj.getAsJsonObject().get("error");
				// An {"error": {...}} envelope is parsed into the requested type itself, so
				// callers get an object built from the error fields rather than an exception.
				data = new Gson().fromJson(jsonError, type);
			} else {
				data = new Gson().fromJson(obj, type);
			}
			return data;
		}

	}
}
