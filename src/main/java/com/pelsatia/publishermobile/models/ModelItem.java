package com.pelsatia.publishermobile.models;

import java.util.HashSet;
import java.util.Set;

public class ModelItem {
    /**
     * A set, so adding the same listener twice registers it once, and the notification order is
     * unspecified.
     */
    private Set<ModelListener> _onPropertiesChangedListeners = new HashSet<>();

    /**
     * Adds the listener to the list while synchronized
     *
     * @param listener - listener to be added
     */
    public void addOnPropertiesChangedListener(ModelListener listener) {
        synchronized (this) {
            _onPropertiesChangedListeners.add(listener);
        }
    }

    /**
     * Notifies all listeners of the changes while synchronized.
     */
    protected void notifyPropertiesChanged() {
        // Listeners run under this monitor. A listener that adds or removes a listener on this
        // item during the call makes the loop throw ConcurrentModificationException.
        synchronized (this) {
            for (ModelListener listener : _onPropertiesChangedListeners) {
                listener.onPropertiesChanged(this);
            }
        }
    }

    /**
     * Removes the listener from the list if it exists, while synchronized
     *
     * @param listener - listener to be removed
     */
    public void removeOnPropertiesChangedListener(ModelListener listener) {
        synchronized (this) {
            if (_onPropertiesChangedListeners != null
                    && _onPropertiesChangedListeners.contains(listener)) {
                _onPropertiesChangedListeners.remove(listener);
            }
        }
    }

}
