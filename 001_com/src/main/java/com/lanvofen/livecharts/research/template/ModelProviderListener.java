package com.lanvofen.livecharts.research.template;

/**
 * Listener for model provider updates.  Model providers can have asynchronous
 * callbacks, and research templates use model provider listeners to manage
 * updating the template given the added data.
 *
 * @see ModelProvider
 */
public interface ModelProviderListener {
    /**
     * When sent from ModelProviderAdapter, this runs while that provider's lock is held.
     */
    void onProviderChanged(ModelProvider provider);
}
