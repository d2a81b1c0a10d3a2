/*
 * Holds one static, shared list of Category objects and looks entries up by id, by equality or by
 * case-insensitive name. setCategories swaps in a copy of the given list, while getCategories
 * hands out the live list itself.
 */
package com.torveno.mymemory.todos;

import java.util.ArrayList;
import java.util.List;

public class Categories {
    protected static List<Category> categories = new ArrayList<>();

    public static List<Category> getCategories() {
        // Callers get the shared list, so their changes alter every later lookup.
        return categories;
    }

    public static void setCategories(List<Category> categoryList) {
        categories = new ArrayList<>(categoryList);
    }

    public static Category getCategory(long id) {
        for (Category category : categories) {
            if (id == category.id) {
                return category;
            }
        }
        return null;
    }

    public static int getCategoryPosition(Category category) {
        int count = 0;
        for (Category cat : categories) {
            if (cat.equals(category)) {
                return count;
            }
            count++;
        }
        // An absent category yields 0, the same as the first position.
        return 0;
    }

    public static long getCategoryId(String categoryString) {
        // Stays 0 for a null, empty or unmatched name; the first case-insensitive match wins.
        long categoryId = 0;
        if(categoryString != null && categoryString.length() != 0) {
            for (Category category : categories) {
                if (categoryString.equalsIgnoreCase(category.getName())) {
                    categoryId = category.getId();
                    break;
                }
            }
        }
        return categoryId;
    }

    public static void addCategory(Category category) {
        categories.add(category);
    }
}
