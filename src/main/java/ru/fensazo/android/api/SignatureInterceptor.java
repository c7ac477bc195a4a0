/*
 * Adds format=json and the app id to each request URL. Unless the URL already has a sign
 * parameter, it also appends an HMAC-SHA1 signature of all query parameters, made with the secret
 * key.
 */
package ru.fensazo.android.api;

import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ru.fensazo.android.util.AndroidUtils;

public class SignatureInterceptor implements Interceptor {

  public String appId;
  public String secretKey;

  public SignatureInterceptor(String appId, String secretKey) {
    this.appId = appId;
    this.secretKey = secretKey;
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request original = chain.request();
    HttpUrl originalUrl = original.url();
    boolean withSign = false;
    // If sign is already present, signing is skipped, but format and app are still appended.
    for (String param : originalUrl.queryParameterNames()) {
      if (param.equals("sign")) {
        withSign = true;
        break;
      }
    }

    HttpUrl.Builder builder = originalUrl.newBuilder()
        .addQueryParameter("format", "json")
        .addQueryParameter("app", appId);
    if (!withSign) {
      HttpUrl url = builder.build();
      List<Pair<String, String>> params = new ArrayList<>();
      for (String name : url.queryParameterNames()) {
        for (String value : url.queryParameterValues(name)) {
          params.add(new Pair<>(name, value));
        }
      }

      // Sorted by name ignoring case; Collections.sort is stable, so repeated names keep their
      // order.
      Collections.sort(params, (p1, p2) -> SignatureInterceptor.compareByKey(p1, p2));

      String paramStr = "";
      for (Pair<String, String> p : params) {
        // Joined with no separators: A=1, app=7, b=2 and format=json give
        // "A=1app=7b=2format=json", using decoded values.
        paramStr += p.first + "=" + p.second;
      }

      try {
        String sign = AndroidUtils.hmacSha1(paramStr, secretKey);
        builder.addQueryParameter("sign", sign);
      } catch (Exception e) {
        // If signing throws, the request goes on without a sign parameter.
        e.printStackTrace();
      }
    }

    Request request = original.newBuilder()
        .url(builder.build())
        .method(original.method(), original.body())
        .build();

    Log.d("URL", request.toString());

    return chain.proceed(request);
  }

  public static int compareByKey(Pair<String, String> p1, Pair<String, String> p2) {
    return p1.first.compareToIgnoreCase(p2.first);
  }

}
