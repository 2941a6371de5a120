/*
 * Static store of the category tree, shared by the whole process and replaced as a whole through
 * setCategories, with lookups by name that walk top-level sections and their descendants. The
 * children lookup searches two levels and ignores case. getByName searches three levels, matches
 * case exactly and returns null when nothing matches.
 */
package br.com.obnera.app.models;

import java.util.ArrayList;

public class CategoryRepository {
    /**
     * Starts as an empty list, so any lookup made before setCategories finds nothing.
     */
    private static ArrayList<Category> categories = new ArrayList<>();

    /**
     * Returns the children of the first section or second-level category whose name matches
     * ignoring case, checking each section before its children; with tree A>B>C, "b" gives B's
     * children, while "C" gives an empty list because third-level names are not searched.
     */
    public static ArrayList<Category> getCategoriesByParentName(String parentName) {
        for (Category cat : categories) {
            // Check if we're looking at a Section
            if (cat.getName().compareToIgnoreCase(parentName) == 0) {
                return cat.getChildren();
            }
            // Check if we're looking for a Category within this Section
            for (Category subcat : cat.getChildren()) {
                if (subcat.getName().compareToIgnoreCase(parentName) == 0) {
                    return subcat.getChildren();
                }
            }
        }

        return new ArrayList<Category>();
    }

    public static ArrayList<String> extractCategoriesNames(ArrayList<Category> parsedCategories) {
        ArrayList<String> result = new ArrayList<>();

        for (Category category : parsedCategories) {
            result.add(category.getName());
        }

        return result;
    }

    /**
     * Stops at the first exact match in depth-first order, so with duplicate names the earliest
     * one wins; a null categoryName makes compareTo throw.
     */
    public static Category getByName(String categoryName) {
        Category categoryFound = null;
        outerloop:
        for (Category category : categories) {
            // Looking at a Section
            if (category.getName().compareTo(categoryName) == 0) {
                categoryFound = category;
                break;
            } else {
                // Looking for a Category within a Section
                for (Category subcategory : category.getChildren()) {
                    if (subcategory.getName().compareTo(categoryName) == 0) {
                        categoryFound = subcategory;
                        break outerloop;
                    } else {
                        for (Category subsubcategory : subcategory.getChildren()) {
                            if (subsubcategory.getName().compareTo(categoryName) == 0) {
                                categoryFound = subsubcategory;
                                break outerloop;
                            }
                        }
                    }
                }
            }
        }
        return categoryFound;
    }

    public static ArrayList<Category> getCategories() {
        return categories;
    }

    public static synchronized void setCategories(ArrayList<Category> categories) {
        CategoryRepository.categories = categories;
    }
}
