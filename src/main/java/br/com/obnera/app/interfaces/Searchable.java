/*
 * Search result entries, each tagged with one of four integer type codes.
 */
package br.com.obnera.app.interfaces;

public interface Searchable {

    int TYPE_SECTION = 1;
    int TYPE_CATEGORY = 2;
    int TYPE_PRODUCT = 3;
    int TYPE_EMPTY = 4;

    int getType();
    String getName();
    int getId();

}
