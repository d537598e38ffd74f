/*
 * Callback that ModelItem calls with itself as the changed item.
 */
package com.pelsatia.publishermobile.models;

public interface ModelListener {
    void onPropertiesChanged(ModelItem target);
}
