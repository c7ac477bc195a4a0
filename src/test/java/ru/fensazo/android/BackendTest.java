package ru.fensazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import host.AppTest;
import retrofit2.Response;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.util.settings.ApiSettings;

public class BackendTest extends AppTest {

    @Test
    public void categoriesLoadThroughTheAppsApi() throws Exception {
        Response<CategoriesResponse> response = FensazoApi.getApi().categoriesList("en").execute();

        List<String> names = new ArrayList<>();
        for (CategoryObject category : response.body().getItems()) {
            names.add(category.name);
        }
        assertTrue(names.toString(), names.contains("Fiction") && names.contains("News"));
    }

    @Test
    public void requestSignedWithAnotherKeyIsRefused() throws Exception {
        String key = ApiSettings.APP_CONTENT_KEY;
        ApiSettings.APP_CONTENT_KEY = "not-the-app-key";
        try {
            Response<CategoriesResponse> response = FensazoApi.getApi().categoriesList("en").execute();

            assertEquals(401, response.code());
            assertNull(response.body());
        } finally {
            ApiSettings.APP_CONTENT_KEY = key;
        }
    }
}
