// Functions for external feeds in the page window; the page offers none here.
