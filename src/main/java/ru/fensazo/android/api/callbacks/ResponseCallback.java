package ru.fensazo.android.api.callbacks;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.api.object.FensazoResponse;

public abstract class ResponseCallback<T extends FensazoResponse>
		implements Callback<T> {

	@Override
	public void onFailure(Call<T> call, Throwable t) {
		// Cancelled calls are ignored. Any other failure reports code 0 with an empty message.
		if (!("Canceled".equals(t.getMessage()))) {
			Log.e("ResponseCallback", "Failure", t);
			onError(0, "");
		}
	}

	@Override
	public void onResponse(Call<T> call, Response<T> response) {
		try {
			Log.e("success url", response.raw().networkResponse().request().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response == null) {
			onError(-1, "Response is null!");
			return;
		}
		FensazoResponse result = response.body();

		// A non-2xx reply reports its HTTP status and message. Otherwise a null body reports -1 with
		// a null message. A non-null code in the body is treated as an
		// API error.
		if (!response.isSuccessful()) {
			onError(response.code(), response.message());
		} else if (result == null) {
			onError(-1, null);
		} else if (result.getCode() != null) {
			onError(result.getCode(), result.getMessage());
		} else {
			onSuccess((T) result);
		}
	}

	public abstract void onSuccess(T result);

	public abstract void onError(int code, String message);

}
