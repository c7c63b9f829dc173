/*
 * Stand-in for DBFlow 3's BaseModel (not served by any registry): saves and deletes through the
 * model's generated adapter.
 */
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

public abstract class BaseModel implements Model {
    @SuppressWarnings("unchecked")
    @Override
    public void save() {
        ((ModelAdapter) FlowManager.getModelAdapter(getClass())).save(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void delete() {
        ((ModelAdapter) FlowManager.getModelAdapter(getClass())).delete(this);
    }
}
