/*
 * Stand-in for DBFlow 3's BaseContentProvider (not served by any registry): only the converter
 * type that the generated tables declare.
 */
package com.raizlabs.android.dbflow.runtime;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public abstract class BaseContentProvider {
    public interface PropertyConverter {
        IProperty fromName(String name);
    }
}
