/*
 * Stand-in for DBFlow 3's IProperty (not served by any registry): a column or expression.
 */
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {
    String getQuery();
}
