/*
 * Keeps the category list as a process-wide singleton stored through SharedPreferencesAPI under
 * the key "categories", and derives a displayed subset from it. save replaces the instance,
 * narrows it to top-level categories and persists it. getInstance loads the stored copy lazily on
 * first use. Lookups by id fall back to one shared placeholder category.
 */
package ru.fensazo.android.api.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fensazo.android.api.SharedPreferencesAPI;

public class CategoriesResponse extends FensazoResponse {
    private static CategoriesResponse instance;
    /**
     * The placeholder has id 1 and is unselected. It is returned by reference, so a caller that
     * changes it changes every later fallback.
     */
    private static final CategoryObject dummyCategory;
    static {
        dummyCategory = new CategoryObject();
        dummyCategory.id = 1;
        dummyCategory.selected = false;

    }

    /**
     * Within this class, displayedItems is assigned only by filterByType and filterParents, and
     * getSortedItems and getDisplayedItems read it.
     */
    List<CategoryObject> displayedItems;
    List<CategoryObject> items;

    /**
     * Integer.parseInt throws NumberFormatException for an id like "abc" before any lookup. This
     * reads instance directly rather than calling getInstance, so nothing is loaded from storage
     * here, and an uncached list gives the placeholder.
     */
    public static CategoryObject getCategoryById(String categoryId) {
        int id = Integer.parseInt(categoryId);
        CategoriesResponse categoriesResponse = instance;
        if (categoriesResponse == null) {
            return dummyCategory;
        }
        for (CategoryObject categoryObject : categoriesResponse.getItems()) {
            if (categoryObject.id == id) {
                return categoryObject;
            }
        }
        return dummyCategory;
    }

    /**
     * A type of -1 keeps every item. Each call replaces displayedItems with a new list.
     */
    public void filterByType(int type) {
        displayedItems = new ArrayList<>();
        for (CategoryObject categoryObject : items) {
            if (categoryObject.type == type || type == -1) displayedItems.add(categoryObject);
        }
    }

    /**
     * Keeps only items with parentId 0, the top-level categories.
     */
    public void filterParents() {
        displayedItems = new ArrayList<>();
        for (CategoryObject categoryObject : items) {
            if (categoryObject.parentId == 0) displayedItems.add(categoryObject);
        }
    }

    /**
     * Clears selected on every displayed item, sorts displayedItems in place by CategoryObject's
     * natural order, and returns that same list rather than a copy.
     */
    public List<CategoryObject> getSortedItems() {
        List<Integer> categories = FensazoProfileObject.getInstance().categories;

        // clear selected items
        for (CategoryObject categoryObject : displayedItems) {
            categoryObject.selected = false;
        }

        Collections.sort(displayedItems);
        return displayedItems;
    }

    /**
     * Checks the full items list, not the filtered displayedItems.
     */
    public boolean hasType(int type) {
        for (CategoryObject categoryObject : items) {
            if (categoryObject.type == type) return true;
        }

        return false;
    }

    public List<CategoryObject> getDisplayedItems() {
        return displayedItems;
    }

    public List<CategoryObject> getItems() {
        return items;
    }

    public static CategoriesResponse getInstance() {
        if (instance != null) {
            return instance;
        }
        // If storage holds nothing and returns null, instance stays null and the next call tries
        // loading again.
        return instance = SharedPreferencesAPI.getObjectApi("categories", CategoriesResponse.class);
    }

    /**
     * A null response is replaced by placeholder categories with ids 1 through 11, which are
     * filtered and persisted like real data.
     */
    public static void save(CategoriesResponse response) {
        if (response == null) {
            response = new CategoriesResponse();
            List<CategoryObject> items = new ArrayList<>();
            for (int i = 1; i <= 11; i++) {
                CategoryObject category = new CategoryObject();
                category.id = i;
                items.add(category);
            }
            response.items = items;
        }
        instance = response;
        instance.filterParents();
        SharedPreferencesAPI.saveObject("categories", response);
    }

}
