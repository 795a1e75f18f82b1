/*
 * Callback through which CategoryGroups reports a finished request, passing an error message or
 * null.
 */
package com.landavex.SonarMarkets.Models;

public interface CategoryGroupsEvent {
    public void getCategoryGroupsResponse(String error);
}
