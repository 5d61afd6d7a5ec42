/*
 * Plain bean for the category tree: parent points one level up and subcategory holds the children
 * once fetched, so categories form a graph with cycles, which Java serialization writes once per
 * object. Putting one category in a Bundle therefore carries everything reachable through parent
 * and subcategory, including each isExpanded flag.
 */
package de.evlavik.android.models;

import java.io.Serializable;
import java.util.List;

/**
 * A catalogue category, or a search passed to the results page as one ("key" type with a
 * "search=..." query). Serializable, because pages receive it in a Bundle under "category"; the
 * parent and the loaded subcategories travel with it.
 */
public class Category implements Serializable {

    /**
     * "cat" or "all" from the server, "key" for a keyword or barcode search.
     */
    private String type;
    /**
     * Boxed, so it can be null; it is set only through the five-argument constructor and has no
     * setter.
     */
    private Long categoryId;
    private String name;
    private boolean leaf;
    /**
     * Query part of the category's URL; a query containing "node" marks a non-terminal category.
     */
    private String query;
    /**
     * 1 for top-level categories, one more for each level below.
     */
    private int level;
    private Category parent;
    /**
     * null until the subcategories have been fetched.
     */
    private List<Category> subcategory;
    /**
     * Whether its subcategories are shown expanded; false until set.
     */
    private boolean isExpanded = false;

    /**
     * Leaves every field null, false or 0; level stays 0 until setLevel is called.
     */
    public Category() {
    }

    /**
     * level, parent and subcategory are left unset and must be filled through their setters.
     */
    public Category(String type, Long categoryId, String name, boolean leaf, String query) {
        this.type = type;
        this.categoryId = categoryId;
        this.name = name;
        this.leaf = leaf;
        this.query = query;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Category getParent() {
        return parent;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    public List<Category> getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(List<Category> subcategory) {
        this.subcategory = subcategory;
    }

    public boolean getIsExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }
}
