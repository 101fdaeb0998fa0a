/*
 * Single callback that receives the text of a search query.
 */
package com.selletor.utils;

public interface SearchListener {
    void onSearch(String query);
}
