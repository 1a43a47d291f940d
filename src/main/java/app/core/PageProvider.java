/*
 * Supplies the first page and the page next to a given one in a direction.
 */
package app.core;

public interface PageProvider
{
    public AdSpec getFirstPage();
    public AdSpec getPageInDirection(AdSpec adSpec, NavigationDirection direction);

}
